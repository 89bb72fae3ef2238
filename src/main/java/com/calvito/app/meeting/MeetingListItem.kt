/*
 * Holds one meeting's list-row data and formats it as a single display string.
 */
package com.calvito.app.meeting

data class MeetingListItem(val id: String, val title: String, val startedAt: String, val durationMin: Int, val speakerCount: Int, val hasSummary: Boolean) {
    /**
     * Fields are joined by " · ", and the summary marker is appended only when hasSummary is true.
     */
    fun displayRow(): String = "$title · $startedAt · ${durationMin}分钟 · ${speakerCount}位发言人" + if (hasSummary) " · 有纪要" else ""
}
