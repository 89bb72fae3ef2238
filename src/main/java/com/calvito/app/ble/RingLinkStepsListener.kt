/*
 * Waits for the current step count. onCurrentSteps stores any non-negative count in the shared
 * IntRef and then releases the latch. A null info maps to -1 and is dropped, but a count of zero
 * still releases. History callbacks are ignored.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo
import com.caltenex.ble.conn.bean.CRPStepsInfo
import com.caltenex.ble.conn.listener.CRPStepsChangeListener
import com.caltenex.ble.conn.type.CRPHistoryDay
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class RingLinkStepsListener(
    private val stepsRef: Ref.IntRef,
    private val latch: CountDownLatch,
) : CRPStepsChangeListener {
    override fun onCurrentSteps(stepsInfo: CRPStepsInfo?) {
        val steps = stepsInfo?.steps ?: -1
        if (steps >= 0) {
            stepsRef.element = steps
            latch.countDown()
        }
    }

    override fun onHistoryStepsDetails(stepsDetailsInfo: CRPStepsDetailsInfo?) {
    }

    override fun onHistorySteps(day: CRPHistoryDay?, stepsInfo: CRPStepsInfo?) {
    }
}
