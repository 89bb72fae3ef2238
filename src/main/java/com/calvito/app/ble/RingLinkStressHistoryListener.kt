/*
 * Hands one stress value to a waiter on the latch. The FloatRef is set before countDown, so the
 * value is visible once await returns. Only onHistoryStressChange acts. If no entry is valid, the
 * latch stays held.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo
import com.caltenex.ble.conn.bean.CRPTimingStressInfo
import com.caltenex.ble.conn.listener.CRPStressChangeListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RingLinkStressHistoryListener(
    private val got: Ref.FloatRef,
    private val latch: CountDownLatch,
) : CRPStressChangeListener {
    override fun onHistoryStressChange(stressList: MutableList<CRPHistoryStressInfo>?) {
        // Scans from the last entry toward the first and keeps the first valid one. A null list
        // makes the range empty.
        for (i in (stressList?.size ?: 0) - 1 downTo 0) {
            val item = stressList!![i]
            if (RingLink.validVital("STRESS", item.stress.toFloat())) {
                got.element = item.stress.toFloat()
                latch.countDown()
                return
            }
        }
    }

    override fun onTimingStress(stressInfo: CRPTimingStressInfo?) {
    }

    override fun onStressChange(stress: Int) {
    }

    override fun onTimingInterval(interval: Int) {
    }
}
