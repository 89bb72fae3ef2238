package com.calvito.selftest

import android.widget.LinearLayout
import android.widget.TextView
import com.calvito.app.walk.WalkCmd
import java.io.File
import kotlin.jvm.internal.Ref

/** Function that hands its captured values and the WalkCmd argument to UiActivity.onWalkCommand. */
class WalkCommandFunction(
    @JvmField val activity: UiActivity?,
    @JvmField val eMask: Ref.BooleanRef?,
    @JvmField val last: Ref.ObjectRef<*>?,
    @JvmField val lastTts: TextView?,
    @JvmField val update: Ref.ObjectRef<*>?,
    @JvmField val updateFile: File?,
    @JvmField val cs: Ref.IntRef?,
    @JvmField val diag: TextView?,
    @JvmField val lastVisionLog: TextView?,
    @JvmField val model: TextView?,
    @JvmField val ui: LinearLayout?,
    @JvmField val count: Ref.IntRef?,
    @JvmField val wifi: TextView?
) : (Any?) -> Any? {

    /**
     * A null argument passes the cast and reaches the target as null. Any other value that is not
     * a WalkCmd throws ClassCastException here, before the target runs.
     */
    override fun invoke(o: Any?): Any? {
        // The WalkCmd goes last, after the thirteen captured values.
        return UiActivity.onWalkCommand(activity, eMask, last, lastTts, update, updateFile,
            cs, diag, lastVisionLog, model, ui, count, wifi, o as WalkCmd?)
    }
}
