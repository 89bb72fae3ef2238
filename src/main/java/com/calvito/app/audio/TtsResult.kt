package com.calvito.app.audio

/** 文本转语音结果。 */
data class TtsResult(val audioUrl: String, val durationMs: Long, val voiceprintId: String)
