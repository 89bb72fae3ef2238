package com.calvito.app.audio

/** 一段 PCM 的丢包/包长审计结果。 */
data class PacketAudit(
    val ok: Boolean,
    val missingSeq: List<Int>,        // 序号断档（缺失）的 seq
    val badLength: List<Int>,        // 长度不等于期望包长的 seq
    val totalBytes: Long,
    val reason: String,
)
