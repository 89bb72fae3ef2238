/*
 * Delivers one HRV value through the shared FloatRef and releases the latch right after writing
 * it. Every callback except onHistoryHrv is ignored. When nothing is valid, the latch is not
 * counted down.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo
import com.caltenex.ble.conn.listener.CRPHrvChangeListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RingLinkHrvHistoryListener(
    private val got: Ref.FloatRef,
    private val latch: CountDownLatch,
) : CRPHrvChangeListener {
    override fun onHistoryHrv(hrvList: MutableList<CRPHistoryHrvInfo>?) {
        // Tries entries from the end backward. A null list yields the range -1 downTo 0, which is
        // empty.
        for (i in (hrvList?.size ?: 0) - 1 downTo 0) {
            val item = hrvList!![i]
            if (RingLink.validVital("HRV", item.hrvValue.toFloat())) {
                got.element = item.hrvValue.toFloat()
                latch.countDown()
                return
            }
        }
    }

    override fun onTimingHrv(info: CRPTimingHrvInfo?) {
    }

    override fun onHrv(hrv: Int) {
    }

    override fun onTimingInterval(interval: Int) {
    }
}
