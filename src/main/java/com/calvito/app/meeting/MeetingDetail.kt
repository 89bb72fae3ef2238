package com.calvito.app.meeting

/**
 * utteranceAt takes the last match in list order, so utterances must be sorted by startMs.
 */
data class MeetingDetail(val id: String, val title: String, val transcriptMd: String, val summaryMd: String?, val utterances: List<MeetingUtterance>) {
    val tabs: List<String> = listOf("全文", "纪要")
    fun summaryTabText(): String = summaryMd ?: "纪要生成中"
    // Latest utterance that has started at or before the given time.
    fun utteranceAt(ms: Long): MeetingUtterance? = utterances.lastOrNull { it.startMs <= ms }
}
