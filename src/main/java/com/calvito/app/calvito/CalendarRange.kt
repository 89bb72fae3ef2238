/*
 * The calendar span choices, each with a display label and a day count.
 */
package com.calvito.app.calvito

enum class CalendarRange(
    val label: String,
    val days: Int,
) {
    WEEK("周", 7),
    D14("14 天", 14),
    D30("30 天", 30),
}
