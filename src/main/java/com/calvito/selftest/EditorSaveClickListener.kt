package com.calvito.selftest

import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Click listener that hands its captured values to UiActivity.onEditorSave. */
class EditorSaveClickListener(
    @JvmField val dtDays0: UiActivity.DtRow?,
    @JvmField val dtDays1: UiActivity.DtRow?,
    @JvmField val live: Boolean,
    @JvmField val activity: UiActivity?,
    @JvmField val dtDay1: EditText?,
    @JvmField val fmt: SimpleDateFormat?,
    @JvmField val ez: EditText?,
    @JvmField val dtHour1: EditText?,
    @JvmField val dtYear1: Ref.IntRef?,
    @JvmField val dtYear2: Ref.IntRef?,
    @JvmField val dtHour2: Ref.DoubleRef?,
    @JvmField val dtMin: EditText?,
    @JvmField val dt: TextView?,
    @JvmField val cur: JSONObject?,
    @JvmField val dtDay2: EditText?,
    @JvmField val depth: ArrayList<*>?,
    @JvmField val label: TextView?
) : View.OnClickListener {

    /**
     * Runs once per click with no debounce here, so each repeated tap reaches the target.
     */
    override fun onClick(view: View?) {
        // Eighteen positional arguments, with the clicked view last. dtDays0/dtDays1,
        // dtYear1/dtYear2 and the EditTexts share types, so a swapped pair still compiles.
        UiActivity.onEditorSave(dtDays0, dtDays1, live, activity, dtDay1, fmt, ez, dtHour1,
            dtYear1, dtYear2, dtHour2, dtMin, dt, cur, dtDay2, depth, label, view)
    }
}
