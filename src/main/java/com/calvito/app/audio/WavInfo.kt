package com.calvito.app.audio

/** 解析出的 44 字节头字段 */
data class WavInfo(
    val riffSize: Long,     // offset 4
    val audioFormat: Int,   // offset 20，PCM 必须 == 1
    val channels: Int,      // offset 22
    val rateHz: Int,        // offset 24
    val byteRate: Long,     // offset 28
    val blockAlign: Int,    // offset 32
    val bits: Int,          // offset 34
    val dataSize: Long,     // offset 40（音频字节数，不含头）
)
