package com.calvito.selftest

import android.widget.LinearLayout

/** Function that hands its captured values to UiActivity.showConfirmationsAndTodos. */
class ShowConfirmationsAndTodosFunction(
    @JvmField val activity: UiActivity?,
    @JvmField val i: Int,
    @JvmField val ui: LinearLayout?,
    @JvmField val box: RainbowBox?,
    @JvmField val scrubPrev: Api.JSONArrayCompat?,
    @JvmField val areas: Api.JSONArrayCompat?
) : () -> Any? {

    override fun invoke(): Any? {
        // Same shape as ShowEventsAndMeetingsFunction, but here the two arrays go in as scrubPrev then
        // areas.
        return UiActivity.showConfirmationsAndTodos(activity, i, ui, box, scrubPrev, areas)
    }
}
