package com.calvito.app.audio

/**
 * 可插拔的 PCM 采集接口。
 * [start] 按给定采样率/声道开始采集，并把每块 PCM 交给 onChunk；
 * [stop] 结束采集并返回采得的 PCM。
 */
interface PcmSource {
    /**
     * onChunk receives each captured block as it arrives.
     */
    fun start(rateHz: Int, channels: Int, onChunk: (ByteArray) -> Unit)

    /**
     * Returns all PCM captured since start.
     */
    fun stop(): ByteArray
}
