package com.calvito.selftest

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.walkFetchRecording. */
class WalkFetchRecordingRunnable(
    @JvmField val fetched: Ref.ObjectRef<*>?,
    @JvmField val fetching: Ref.BooleanRef?,
    @JvmField val lastCommand: Ref.ObjectRef<*>?,
    @JvmField val commandText: TextView?,
    @JvmField val activity: UiActivity?,
    @JvmField val retry: Ref.IntRef?,
    @JvmField val refresh: Ref.ObjectRef<*>?,
    @JvmField val ringDir: File?,
    @JvmField val segments: Ref.IntRef?,
    @JvmField val diag: TextView?,
    @JvmField val lastVisionLog: TextView?,
    @JvmField val model: TextView?,
    @JvmField val ui: LinearLayout?,
    @JvmField val lineCount: Ref.IntRef?,
    @JvmField val wifi: TextView?
) : Runnable {

    /**
     * retry and lineCount are shared IntRef holders, so a change to them is seen by every other holder
     * of the same ref, including later runs.
     */
    override fun run() {
        // Same captures as WalkCommandFunction plus fetched and retry, but activity sits fifth here
        // rather than first, and no WalkCmd is passed.
        UiActivity.walkFetchRecording(fetched, fetching, lastCommand, commandText, activity, retry, refresh,
            ringDir, segments, diag, lastVisionLog, model, ui, lineCount, wifi)
    }
}
