package com.calvito.app.audio

/** 上传 ticket 的解析结果 */
data class UploadTicket(
    val audioFileId: String,
    val storageKey: String,
    val uploadUrl: String,
    val expiresInSec: Int,
    val mode: RecordMode,
    val modeSource: String,
    val state: AudioState,
)
