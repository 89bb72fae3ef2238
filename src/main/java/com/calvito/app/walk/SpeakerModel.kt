/*
 * Turns a PCM clip into an 8-value spectral-envelope vector and scores two such vectors by cosine
 * similarity. `feature` walks the clip in back-to-back 25 ms frames, probes one centre frequency
 * per band with a single-point DFT, averages the log magnitudes over frames, then subtracts the
 * band mean. `cosine` compares a live vector against a stored one. Neither function keeps state
 * between calls.
 */
package com.calvito.app.walk

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 轻量"声音署名"模型 —— 本机、离线。
 *
 * 方案：把一段语音切成 25ms 帧，在 8 个频带上算对数幅度（粗粒度的"谱包络指纹"），
 * 不同的人说话声道形状不同，用 8 维向量的余弦相似度判断"是不是这一位在说"。
 *
 * 不是高精声纹，挡不住刻意模仿。
 */
object SpeakerModel {

    const val BANDS = 8

    /** 把一段 16kHz 16-bit PCM 压成一个 8 维向量（多帧平均、去均值）。不足一帧返回全 0。*/
    fun feature(pcm: ShortArray, rate: Int = 16000): DoubleArray {
        // 每帧 25 ms
        val frameLen = rate * 25 / 1000
        // At 16 kHz `frameLen` is 400 samples, so a clip shorter than 400 samples yields an
        // all-zero vector, which `cosine` then scores as 0.
        if (pcm.size < frameLen) return DoubleArray(BANDS)
        // 8 个频带边界 Hz（粗粒度）
        val edges = intArrayOf(0, 250, 500, 1000, 2000, 3000, 4000, 6000, 8000)
        val bins = DoubleArray(BANDS)
        var frames = 0
        var i = 0
        while (i + frameLen <= pcm.size) {
            // 对每帧在每个频带中心频率上算单点 DFT 幅度
            for (b in 0 until BANDS) {
                val k0 = edges[b].coerceAtMost(rate / 2 - 1)
                // Clamping to `rate/2 - 1` keeps each probe below Nyquist. At 16 kHz the top edge
                // 8000 becomes 7999, so the last band probes (6000+7999)/2 = 6999 Hz.
                val k1 = edges[b + 1].coerceAtMost(rate / 2 - 1)
                val fHz = (k0 + k1) / 2
                val omega = 2 * Math.PI * fHz / rate
                var re = 0.0
                var im = 0.0
                for (n in 0 until frameLen) {
                    val x = pcm[i + n] / 32768.0
                    re += x * cos(omega * n)
                    im += x * sin(omega * n)
                }
                // Samples are scaled to [-1, 1) and the sum is divided by `frameLen`. The 1e-6
                // keeps ln finite for an all-zero frame, where it gives about -13.8.
                val mag = sqrt(re * re + im * im) / frameLen
                bins[b] += ln(mag + 1e-6)
            }
            frames++
            i += frameLen
        }
        if (frames == 0) return DoubleArray(BANDS)
        // 按帧数平均
        val out = DoubleArray(BANDS)
        for (b in 0 until BANDS) out[b] = bins[b] / frames
        // 减去各频带均值，只留"相对包络"（消除音量差别）
        val mean = out.sum() / BANDS
        for (b in 0 until BANDS) out[b] -= mean
        return out
    }

    /** 余弦相似度 [-1, 1]；值越高越像。长度不同或任一向量接近全 0 时返回 0。*/
    fun cosine(a: DoubleArray, b: DoubleArray): Double {
        if (a.size != b.size) return 0.0
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        // A near-zero norm would make the division blow up, so such vectors score 0 rather than
        // NaN.
        if (na <= 1e-12 || nb <= 1e-12) return 0.0
        return dot / sqrt(na * nb)
    }
}
