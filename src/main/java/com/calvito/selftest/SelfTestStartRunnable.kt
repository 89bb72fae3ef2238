package com.calvito.selftest

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.selfTestStart. */
class SelfTestStartRunnable(
    @JvmField val st: Ref.BooleanRef?,
    @JvmField val activity: UiActivity?,
    @JvmField val status: TextView?,
    @JvmField val recording: Ref.BooleanRef?,
    @JvmField val maxRssKb: Ref.ObjectRef<*>?,
    @JvmField val title: String?,
    @JvmField val failCount: Ref.IntRef?,
    @JvmField val outputText: TextView?,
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
     * The Boolean, Int and Object refs are shared holders, not copies, so a value set through them
     * is seen by the code that built this runnable.
     */
    override fun run() {
        // Twenty values in fixed order. status, outputText, frames1_diff and frames2 are all
        // TextView, so swapping two compiles but feeds the wrong view.
        UiActivity.selfTestStart(st, activity, status, recording, maxRssKb, title,
            failCount, outputText, frames1_diff, frames2, t1_async, exNow, ui, lineCount, log, t0, t,
            passCount, mux, root)
    }
}
