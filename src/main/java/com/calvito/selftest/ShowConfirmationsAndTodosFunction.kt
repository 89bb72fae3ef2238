package com.calvito.selftest

import android.widget.LinearLayout

/** Function that hands its captured values to UiActivity.showConfirmationsAndTodos. */
class ShowConfirmationsAndTodosFunction(
    @JvmField val activity: UiActivity?,
    @JvmField val gen: Int,
    @JvmField val ui: LinearLayout?,
    @JvmField val box: RainbowBox?,
    @JvmField val confirmations: Api.JSONArrayCompat?,
    @JvmField val todos: Api.JSONArrayCompat?
) : () -> Any? {

    override fun invoke(): Any? {
        // Same shape as ShowEventsAndMeetingsFunction, but here the two arrays go in as confirmations then
        // todos.
        return UiActivity.showConfirmationsAndTodos(activity, gen, ui, box, confirmations, todos)
    }
}
