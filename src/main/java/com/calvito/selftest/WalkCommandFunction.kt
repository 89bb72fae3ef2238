/*
 * Turns a one-argument function call into UiActivity.onWalkCommand. The thirteen captured values
 * go first and the call's single argument goes last. Whatever onWalkCommand returns is passed back
 * unchanged.
 */
package com.calvito.selftest

import android.widget.LinearLayout
import android.widget.TextView
import com.calvito.app.walk.WalkCmd
import java.io.File
import kotlin.jvm.internal.Ref

/** Function that hands its captured values and the WalkCmd argument to UiActivity.onWalkCommand. */
class WalkCommandFunction(
    @JvmField val activity: UiActivity?,
    @JvmField val fetching: Ref.BooleanRef?,
    @JvmField val lastCommand: Ref.ObjectRef<*>?,
    @JvmField val commandText: TextView?,
    @JvmField val refresh: Ref.ObjectRef<*>?,
    @JvmField val ringDir: File?,
    @JvmField val segments: Ref.IntRef?,
    @JvmField val diag: TextView?,
    @JvmField val lastVisionLog: TextView?,
    @JvmField val model: TextView?,
    @JvmField val ui: LinearLayout?,
    @JvmField val lineCount: Ref.IntRef?,
    @JvmField val wifi: TextView?
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The cast to WalkCmd? lets null through. A non-null argument of any other type throws
        // ClassCastException before onWalkCommand is reached.
        return UiActivity.onWalkCommand(activity, fetching, lastCommand, commandText, refresh, ringDir,
            segments, diag, lastVisionLog, model, ui, lineCount, wifi, o as WalkCmd?)
    }
}
