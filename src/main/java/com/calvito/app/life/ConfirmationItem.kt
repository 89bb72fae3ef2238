/*
 * One event awaiting confirmation: its confidence sets its rank, and optional fields point back to
 * the source audio or text.
 */
package com.calvito.app.life

data class ConfirmationItem(
    val eventId: String,
    val confidence: Double,
    val title: String,
    val sourceAudioId: String? = null,
    val sourceText: String? = null,
    // 源音频中该事件的起止位置（毫秒）；可为 null。
    val playFromMs: Long? = null,
    val playToMs: Long? = null
)
