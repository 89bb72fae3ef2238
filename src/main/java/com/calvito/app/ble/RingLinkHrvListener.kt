/*
 * Forwards live HRV readings to RingLink.setVital under "HRV" and saves the timed-measurement
 * interval. Timing and history packets are ignored here.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo
import com.caltenex.ble.conn.listener.CRPHrvChangeListener

// —— HRV：手环推回来的 HRV 读数
internal class RingLinkHrvListener : CRPHrvChangeListener {

    override fun onHrv(v: Int) {
        RingLink.setVital("HRV", v)
    }

    override fun onTimingHrv(v: CRPTimingHrvInfo?) {}

    override fun onHistoryHrv(v: MutableList<CRPHistoryHrvInfo>?) {}

    // 定时测量间隔
    override fun onTimingInterval(v: Int) {
        RingLink.intervalHrv = v
    }
}
