/*
 * Keeps seven values fixed at construction and forwards them on every focus change. It holds no
 * state of its own beyond those values.
 */
package com.calvito.selftest

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

/** Focus listener that hands its captured values to UiActivity.onEditorTitleFocus. */
class EditorTitleFocusListener(
    @JvmField val map: HashMap<*, *>?,
    @JvmField val live: Boolean,
    @JvmField val activity: UiActivity?,
    @JvmField val titleEdit: EditText?,
    @JvmField val p: LinearLayout?,
    @JvmField val changedKeys: ArrayList<*>?,
    @JvmField val event: JSONObject?
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // The view and hasFocus go last, after the captures. live is copied once, so every call
        // sees the value the listener was built with.
        UiActivity.onEditorTitleFocus(map, live, activity, titleEdit, p, changedKeys, event, view, hasFocus)
    }
}
