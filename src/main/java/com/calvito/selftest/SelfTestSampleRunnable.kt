/*
 * Captures a recorder, a byte buffer, a list and shared Ref holders once. On each run it passes
 * them, in a fixed order, to one static UiActivity call and discards the result. Anything that
 * changes between runs lives in the holders and the list, not in the runnable.
 */
package com.calvito.selftest

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvito.app.audio.PhoneRecorder
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.selfTestSample. */
class SelfTestSampleRunnable(
    @JvmField val recorder: PhoneRecorder?,
    @JvmField val buffer: ByteArray?,
    @JvmField val readOffset: Ref.IntRef?,
    @JvmField val activity: UiActivity?,
    @JvmField val sampleNo: Int,
    @JvmField val exNow: Ref.ObjectRef<*>?,
    @JvmField val lastAt: Ref.LongRef?,
    @JvmField val peaks: ArrayList<*>?,
    @JvmField val status: TextView?,
    @JvmField val t: Ref.ObjectRef<*>?,
    @JvmField val frameHandlers: Ref.ObjectRef<*>?,
    @JvmField val ui: LinearLayout?,
    @JvmField val lineCount: Ref.IntRef?,
    @JvmField val log: ScrollView?,
    @JvmField val t0: TextView?
) : Runnable {

    override fun run() {
        // sampleNo is an Int fixed at construction, so running the same instance again reuses the
        // same number.
        UiActivity.selfTestSample(recorder, buffer, readOffset, activity, sampleNo, exNow, lastAt,
            peaks, status, t, frameHandlers, ui, lineCount, log, t0)
    }
}
