package com.calvito.selftest

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.walkFetchRecording. */
class WalkFetchRecordingRunnable(
    @JvmField val raw: Ref.ObjectRef<*>?,
    @JvmField val eMask: Ref.BooleanRef?,
    @JvmField val last: Ref.ObjectRef<*>?,
    @JvmField val lastTts: TextView?,
    @JvmField val activity: UiActivity?,
    @JvmField val retry: Ref.IntRef?,
    @JvmField val update: Ref.ObjectRef<*>?,
    @JvmField val updateFile: File?,
    @JvmField val cs: Ref.IntRef?,
    @JvmField val diag: TextView?,
    @JvmField val lastVisionLog: TextView?,
    @JvmField val model: TextView?,
    @JvmField val ui: LinearLayout?,
    @JvmField val count: Ref.IntRef?,
    @JvmField val wifi: TextView?
) : Runnable {

    /**
     * retry and count are shared IntRef holders, so a change to them is seen by every other holder
     * of the same ref, including later runs.
     */
    override fun run() {
        // Same captures as WalkCommandFunction plus raw and retry, but activity sits fifth here
        // rather than first, and no WalkCmd is passed.
        UiActivity.walkFetchRecording(raw, eMask, last, lastTts, activity, retry, update,
            updateFile, cs, diag, lastVisionLog, model, ui, count, wifi)
    }
}
