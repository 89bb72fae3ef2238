package com.calvito.app.audio

/** 声纹元数据 */
data class Voiceprint(
    val id: String,
    val name: String,
    val ownerType: String,
    val createdAtUtcMs: Long = 0L,
)
