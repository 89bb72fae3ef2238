package com.calvito.selftest

import android.view.View
import android.widget.EditText
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/** Function that hands its captured values to UiActivity.editorTimes. */
class EditorTimesFunction(
    @JvmField val endRow: UiActivity.DtRow?,
    @JvmField val dtYear1: Ref.IntRef?,
    @JvmField val startRow: UiActivity.DtRow?,
    @JvmField val t0: Ref.ObjectRef<*>?,
    @JvmField val dtYear: Ref.IntRef?,
    @JvmField val dtHour: Ref.DoubleRef?,
    @JvmField val pendingLiveTune: Ref.BooleanRef?,
    @JvmField val startDay: EditText?,
    @JvmField val endDay: EditText?,
    @JvmField val startView: View?,
    @JvmField val endView: View?,
    @JvmField val activity: UiActivity?,
    @JvmField val startTime: EditText?,
    @JvmField val endTime: EditText?,
    @JvmField val fmt: SimpleDateFormat?,
    @JvmField val cur: Ref.ObjectRef<*>?
) : () -> Any? {

    /**
     * Returns the target's result unchanged, so a null from it reaches the caller as null.
     */
    override fun invoke(): Any? {
        // Sixteen positional arguments. dtYear and dtYear1 are both IntRef, and startDay, endDay,
        // startTime and endTime are all EditText, so the types do not check the order.
        return UiActivity.editorTimes(endRow, dtYear1, startRow, t0, dtYear, dtHour,
            pendingLiveTune, startDay, endDay, startView, endView, activity, startTime, endTime, fmt, cur)
    }
}
