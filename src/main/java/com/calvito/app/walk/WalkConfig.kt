package com.calvito.app.walk

/**
 * 可调参数。
 *
 * - [silenceStopMs]：开始后连续多久无声就自动收尾（默认 30s）；
 * - [startConfirmHits]：识别出家人声这么多段次才触发启动（默认 3 段）；
 * - [startConfirmGapMs]：上一段语音到本段的最大间隔（默认 3s）；
 * - [cooldownMs]：结束后多久内不再重新启动（默认 8s）；
 * - [minRecMs]：最短录音时长（默认 3s）。
 */
data class WalkConfig(
    val silenceStopMs: Long = 30_000L,
    val startConfirmHits: Int = 3,
    val startConfirmGapMs: Long = 3_000L,
    val cooldownMs: Long = 8_000L,
    val minRecMs: Long = 3_000L,
)
