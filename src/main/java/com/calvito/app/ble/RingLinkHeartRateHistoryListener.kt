/*
 * Hands one heart-rate value to a waiter on the latch. The shared FloatRef is written before
 * countDown, so it is visible once await returns. Only the history callback does anything. With no
 * valid entry the latch stays held.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHeartRateInfo
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RingLinkHeartRateHistoryListener(
    private val got: Ref.FloatRef,
    private val latch: CountDownLatch,
) : CRPHeartRateChangeListener {
    override fun onHistoryHeartRate(heartRateList: MutableList<CRPHistoryHeartRateInfo>?) {
        // Walks backward from the last entry and keeps the first one validVital accepts. A null or
        // empty list skips the loop entirely.
        for (i in (heartRateList?.size ?: 0) - 1 downTo 0) {
            val item = heartRateList!![i]
            if (RingLink.validVital("HR", item.hr.toFloat())) {
                got.element = item.hr.toFloat()
                latch.countDown()
                return
            }
        }
    }

    override fun onHeartRate(heartRate: Int) {
    }

    override fun onTimingHeartRate(info: CRPHeartRateInfo?) {
    }

    override fun onRealtimeHeartRate(heartRate: Int) {
    }

    override fun onTimingInterval(interval: Int) {
    }
}
