/*
 * Millisecond span with optional text and speaker voiceprint id; seq defaults to 0.
 */
package com.calvito.app.audio

data class AudioSegment(
    val startMs: Int,
    val endMs: Int,
    val text: String?,
    val speakerVoiceprintId: String? = null,
    val seq: Int = 0,
)
