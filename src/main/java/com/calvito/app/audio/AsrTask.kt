package com.calvito.app.audio

/** 端云 ASR 任务。 */
data class AsrTask(
    val id: String, val audioFileId: String, val engine: String, val mode: AsrMode,
    val state: AsrTaskState, val remoteTaskId: String? = null, val retryCount: Int = 0,
    val errorCode: String? = null, val transcript: String? = null,
    val segments: List<AudioSegment> = emptyList()
)
