package com.calvito.app.meeting

/**
 * startMs is also the seek target, e.g. 300_000 ms is the 05:00 mark.
 */
data class MeetingUtterance(
    val id: String,
    val speaker: String,
    /** 起始时间（毫秒） */
    val startMs: Long,
    val text: String,
) {
    /** 点时间戳 → 跳转位置 */
    fun seekMs(): Long = startMs

    /** 长按复制 —— 复制结果带发言人标注（"[姓名] 句子"） */
    fun copyText(): String = "[$speaker] $text"
}
