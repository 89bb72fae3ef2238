/*
 * Forwards live stress readings to RingLink.setVital under "STRESS" and saves the
 * timed-measurement interval. History and timing packets are ignored.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo
import com.caltenex.ble.conn.bean.CRPTimingStressInfo
import com.caltenex.ble.conn.listener.CRPStressChangeListener

// —— 压力：手环推回来的压力读数
internal class RingLinkStressListener : CRPStressChangeListener {

    override fun onStressChange(v: Int) {
        RingLink.setVital("STRESS", v)
    }

    override fun onHistoryStressChange(v: MutableList<CRPHistoryStressInfo>?) {}

    override fun onTimingStress(v: CRPTimingStressInfo?) {}

    // 定时测量间隔
    override fun onTimingInterval(v: Int) {
        RingLink.intervalStress = v
    }
}
