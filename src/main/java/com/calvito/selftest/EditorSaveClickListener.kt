package com.calvito.selftest

import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Click listener that hands its captured values to UiActivity.onEditorSave. */
class EditorSaveClickListener(
    @JvmField val startRow: UiActivity.DtRow?,
    @JvmField val endRow: UiActivity.DtRow?,
    @JvmField val live: Boolean,
    @JvmField val activity: UiActivity?,
    @JvmField val startDay: EditText?,
    @JvmField val fmt: SimpleDateFormat?,
    @JvmField val titleEdit: EditText?,
    @JvmField val startTime: EditText?,
    @JvmField val dtYear1: Ref.IntRef?,
    @JvmField val dtYear2: Ref.IntRef?,
    @JvmField val dtHour2: Ref.DoubleRef?,
    @JvmField val endTime: EditText?,
    @JvmField val dt: TextView?,
    @JvmField val event: JSONObject?,
    @JvmField val endDay: EditText?,
    @JvmField val changedKeys: ArrayList<*>?,
    @JvmField val label: TextView?
) : View.OnClickListener {

    /**
     * Runs once per click with no debounce here, so each repeated tap reaches the target.
     */
    override fun onClick(view: View?) {
        // Eighteen positional arguments, with the clicked view last. startRow/endRow,
        // dtYear1/dtYear2 and the EditTexts share types, so a swapped pair still compiles.
        UiActivity.onEditorSave(startRow, endRow, live, activity, startDay, fmt, titleEdit, startTime,
            dtYear1, dtYear2, dtHour2, endTime, dt, event, endDay, changedKeys, label, view)
    }
}
