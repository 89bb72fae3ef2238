package com.calvito.selftest

import android.view.View
import android.widget.EditText
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

/** Function that hands its captured values to UiActivity.editorTimes. */
class EditorTimesFunction(
    @JvmField val dtDays1: UiActivity.DtRow?,
    @JvmField val dtYear1: Ref.IntRef?,
    @JvmField val dtDays0: UiActivity.DtRow?,
    @JvmField val t0: Ref.ObjectRef<*>?,
    @JvmField val dtYear: Ref.IntRef?,
    @JvmField val dtHour: Ref.DoubleRef?,
    @JvmField val pendingLiveTune: Ref.BooleanRef?,
    @JvmField val dtDay1: EditText?,
    @JvmField val dtDay2: EditText?,
    @JvmField val dtPick1: View?,
    @JvmField val dtPick2: View?,
    @JvmField val activity: UiActivity?,
    @JvmField val dtHour1: EditText?,
    @JvmField val dtMin: EditText?,
    @JvmField val fmt: SimpleDateFormat?,
    @JvmField val cur: Ref.ObjectRef<*>?
) : () -> Any? {

    /**
     * Returns the target's result unchanged, so a null from it reaches the caller as null.
     */
    override fun invoke(): Any? {
        // Sixteen positional arguments. dtYear and dtYear1 are both IntRef, and dtDay1, dtDay2,
        // dtHour1 and dtMin are all EditText, so the types do not check the order.
        return UiActivity.editorTimes(dtDays1, dtYear1, dtDays0, t0, dtYear, dtHour,
            pendingLiveTune, dtDay1, dtDay2, dtPick1, dtPick2, activity, dtHour1, dtMin, fmt, cur)
    }
}
