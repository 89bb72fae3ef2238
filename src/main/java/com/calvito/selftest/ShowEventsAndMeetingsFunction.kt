package com.calvito.selftest

import android.widget.LinearLayout

/** Function that hands its captured values to UiActivity.showEventsAndMeetings. */
class ShowEventsAndMeetingsFunction(
    @JvmField val activity: UiActivity?,
    @JvmField val gen: Int,
    @JvmField val ui: LinearLayout?,
    @JvmField val box: RainbowBox?,
    @JvmField val events: Api.JSONArrayCompat?,
    @JvmField val meetings: Api.JSONArrayCompat?
) : () -> Any? {

    override fun invoke(): Any? {
        // gen is an Int copied at construction, so later changes to the creator's counter never
        // reach this call.
        return UiActivity.showEventsAndMeetings(activity, gen, ui, box, events, meetings)
    }
}
