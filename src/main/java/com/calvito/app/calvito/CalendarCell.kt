/*
 * One calendar day's summary, where the dot placeholder shows only on days without events.
 */
package com.calvito.app.calvito

data class CalendarCell(
    val date: String,
    val topTitle: String?,
    val hasEvents: Boolean,
) {
    val placeholderDot: Boolean
        get() = !hasEvents
}
