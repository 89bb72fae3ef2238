/*
 * Waits for the temperature history of one requested day. It hands the list back through a shared
 * Ref and releases the latch when a matching packet arrives.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo
import com.caltenex.ble.conn.listener.CRPTempChangeListener
import com.caltenex.ble.conn.type.CRPHistoryDay
import com.caltenex.ble.conn.type.CRPTempType
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class RingLinkReadHistoryTempListener(
    private val day: CRPHistoryDay,
    private val temps: Ref.ObjectRef<List<Float?>?>,
    private val latch: CountDownLatch
) : CRPTempChangeListener {

    override fun onTimingState(t: CRPTempType?, v: Int) {}

    override fun onMeasureComplete(v: Float) {}

    override fun onHistoryTempChange(v: CRPHistoryTempInfo?) {
        if (v == null) return
        // A packet with no day counts as the requested day; a packet for another day is ignored
        // and does not release the latch.
        if (v.historyDay == null || v.historyDay == day) {
            temps.element = v.tempList?.toList()
            latch.countDown()
        }
    }
}
