/*
 * Turns a range and an anchor day into ISO date strings, sums up each date's rows into cells, and
 * switches a day panel between browse and edit.
 */
package com.calvito.app.calvito

import java.time.LocalDate

object Calendar {
    fun window(range: CalendarRange, anchor: String): List<String> {
        val anchorDate = LocalDate.parse(anchor)
        // WEEK starts on the anchor's Monday, so a Wednesday anchor (value 3) steps back 2 days.
        val start = if (range == CalendarRange.WEEK) {
            anchorDate.minusDays(anchorDate.dayOfWeek.value.toLong() - 1L)
        } else {
            anchorDate
        }

        return List(range.days) { offset -> start.plusDays(offset.toLong()).toString() }
    }

    fun cells(
        dates: List<String>,
        rows: List<TodoRow>,
        importance: Map<String, Double> = emptyMap(),
    ): List<CalendarCell> =
        dates.map { date ->
            val day = rows.filter { it.eventId.isNotEmpty() && dayOf(it) == date }
            // Rows with no importance score count as 0.0, and on ties the first row wins.
            val top = day.maxByOrNull { importance[it.eventId] ?: 0.0 }

            CalendarCell(
                date = date,
                topTitle = top?.title,
                hasEvents = day.isNotEmpty(),
            )
        }

    /**
     * Rows with no deadline never match a window date.
     */
    private fun dayOf(row: TodoRow): String = row.deadlineAt?.take(10) ?: ""

    fun edit(
        panel: CalendarDayPanel,
        backup: List<TodoRow>? = null,
        cancel: Boolean = false,
    ): CalendarDayPanel =
        if (cancel) {
            // Cancel keeps the current events when no backup was given.
            panel.copy(events = backup ?: panel.events, mode = CalMode.BROWSE)
        } else {
            panel.copy(mode = CalMode.EDIT)
        }
}
