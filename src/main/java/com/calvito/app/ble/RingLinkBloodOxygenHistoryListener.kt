/*
 * Reports one blood-oxygen value to whoever waits on the latch. onHistoryBloodOxygen writes the
 * value into the shared FloatRef before counting down, so a thread returning from await sees it.
 * All other callbacks are no-ops. If no entry passes validVital, the latch is never released.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener
import com.caltenex.ble.conn.type.CRPBloodOxygenType
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RingLinkBloodOxygenHistoryListener(
    private val got: Ref.FloatRef,
    private val latch: CountDownLatch,
) : CRPBloodOxygenChangeListener {
    override fun onHistoryBloodOxygen(bloodOxygenList: MutableList<CRPHistoryBloodOxygenInfo>?) {
        // Scans from the last entry back to the first and stops at the first valid one. A null
        // list gives -1 downTo 0, so the loop body never runs.
        for (i in (bloodOxygenList?.size ?: 0) - 1 downTo 0) {
            val item = bloodOxygenList!![i]
            if (RingLink.validVital("SPO2", item.bo.toFloat())) {
                got.element = item.bo.toFloat()
                latch.countDown()
                return
            }
        }
    }

    override fun onSupportBloodOxygenType(type: CRPBloodOxygenType?) {
    }

    override fun onBloodOxygen(bo: Int) {
    }

    override fun onTimingBloodOxygen(info: CRPTimingBloodOxygenInfo?) {
    }

    override fun onTimingInterval(interval: Int) {
    }
}
