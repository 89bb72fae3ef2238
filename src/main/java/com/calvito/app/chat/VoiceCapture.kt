package com.calvito.app.chat

/** 录音状态：是否显示音浪 + 录制时长。 */
data class VoiceCapture(val waveVisible: Boolean, val durationMs: Long)
