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
    @JvmField val peaks: Ref.ObjectRef<*>?,
    @JvmField val recFile: File?,
    @JvmField val outputText: TextView?,
    @JvmField val t2_async: Ref.ObjectRef<*>?,
    @JvmField val activity: UiActivity?,
    @JvmField val title: String?,
    @JvmField val failCount: Ref.IntRef?,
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
     * Shares its tail, from title to root, with SelfTestStartRunnable. The leading fields differ, so
     * a change to one list does not carry over to the other.
     */
    override fun run() {
        // Twenty-two positional arguments. peaks, t2_async, t1_async, exNow and t are all
        // ObjectRef, so the compiler cannot catch a swapped pair.
        UiActivity.selfTestFinish(accessibilityOn, st, peaks, recFile, outputText, t2_async,
            activity, title, failCount, frameText, frames1_diff, frames2, t1_async, exNow, ui, lineCount,
            log, t0, t, passCount, mux, root)
    }
}
