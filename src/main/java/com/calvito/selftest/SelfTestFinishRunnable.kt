package com.calvito.selftest

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.selfTestFinish. */
class SelfTestFinishRunnable(
    @JvmField val accessibilityOn: Ref.BooleanRef?,
    @JvmField val st: Ref.BooleanRef?,
    @JvmField val result: Ref.ObjectRef<*>?,
    @JvmField val frame: File?,
    @JvmField val hw: TextView?,
    @JvmField val t2_async: Ref.ObjectRef<*>?,
    @JvmField val activity: UiActivity?,
    @JvmField val qcLine: String?,
    @JvmField val lastAudioErrCount: Ref.IntRef?,
    @JvmField val frameText: TextView?,
    @JvmField val frames1_diff: TextView?,
    @JvmField val frames2: TextView?,
    @JvmField val t1_async: Ref.ObjectRef<*>?,
    @JvmField val exNow: Ref.ObjectRef<*>?,
    @JvmField val ui: LinearLayout?,
    @JvmField val lineCount: Ref.IntRef?,
    @JvmField val log: ScrollView?,
    @JvmField val t0: TextView?,
    @JvmField val t: Ref.ObjectRef<*>?,
    @JvmField val passCount: Ref.IntRef?,
    @JvmField val mux: FrameLayout?,
    @JvmField val root: View?
) : Runnable {

    /**
     * Shares its tail, from qcLine to root, with SelfTestStartRunnable. The leading fields differ, so
     * a change to one list does not carry over to the other.
     */
    override fun run() {
        // Twenty-two positional arguments. result, t2_async, t1_async, exNow and t are all
        // ObjectRef, so the compiler cannot catch a swapped pair.
        UiActivity.selfTestFinish(accessibilityOn, st, result, frame, hw, t2_async,
            activity, qcLine, lastAudioErrCount, frameText, frames1_diff, frames2, t1_async, exNow, ui, lineCount,
            log, t0, t, passCount, mux, root)
    }
}
