package com.calvito.app.audio

/**
 * seq should rise by one per chunk; PacketCheck.audit reports any gaps.
 */
data class PcmChunk(
    val seq: Int,                 // 帧序号（用于丢包审计）
    val bytes: Int,              // 本包 PCM 字节数
    val capturedAtUtcMs: Long,    // 采集的 UTC 时间
)
