package com.calvito.selftest

import android.widget.LinearLayout

/** Function that hands its captured values to UiActivity.showEventsAndMeetings. */
class ShowEventsAndMeetingsFunction(
    @JvmField val activity: UiActivity?,
    @JvmField val i: Int,
    @JvmField val ui: LinearLayout?,
    @JvmField val box: RainbowBox?,
    @JvmField val about: Api.JSONArrayCompat?,
    @JvmField val scrubNow: Api.JSONArrayCompat?
) : () -> Any? {

    override fun invoke(): Any? {
        // i is an Int copied at construction, so later changes to the creator's counter never
        // reach this call.
        return UiActivity.showEventsAndMeetings(activity, i, ui, box, about, scrubNow)
    }
}
