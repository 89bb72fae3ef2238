package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo
import com.caltenex.ble.conn.listener.CRPTempChangeListener
import com.caltenex.ble.conn.type.CRPTempType
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RingLinkTempHistoryListener(
    private val got: Ref.FloatRef,
    private val latch: CountDownLatch,
) : CRPTempChangeListener {
    override fun onMeasureComplete(temp: Float) {
    }

    /**
     * Takes the last valid temperature in the list and releases the latch once; with a null or
     * empty list, nothing happens. Today's list holds null for the slots not yet reached; those
     * are skipped.
     */
    override fun onHistoryTempChange(tempInfo: CRPHistoryTempInfo?) {
        for (i in (tempInfo?.tempList?.size ?: 0) - 1 downTo 0) {
            val temp = tempInfo!!.tempList[i] ?: continue
            if (RingLink.validVital("TEMP", temp)) {
                got.element = temp
                latch.countDown()
                return
            }
        }
    }

    override fun onTimingState(type: CRPTempType?, dataLength: Int) {
    }
}
