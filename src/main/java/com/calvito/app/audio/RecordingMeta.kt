package com.calvito.app.audio

/** 预注册录音时上报的元数据。 */
data class RecordingMeta(
    val fileName: String,
    val format: AudioFormat,
    val durationSec: Int,
    val sizeBytes: Long,
    val startedAtUtcMs: Long,
    val modeHint: RecordMode? = null,
)
