/*
 * An event record tied to a day, with an optional source audio or text.
 */
package com.calvito.app.life

data class LifeEvent(
    val id: String,
    val title: String,
    val status: String, // "1".."9"
    val category: String,
    val importance: Double,
    val attributionDay: String,
    val sourceAudioId: String? = null,
    val sourceText: String? = null,
)
