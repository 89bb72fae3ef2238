package com.calvito.app.walk

/**
 * 语音活动检测（VAD）—— 纯能量门限 + 自适应噪声地板。
 *
 * 门限规则：RMS 高于 `noiseFloor * onRatio`（且不低于 absMin）视为"有声"，
 * 低于 `noiseFloor * offRatio`（且不低于 absMin * 0.6）视为"静音"（滞回），降低抖动。
 */
class Vad(
    private val onRatio: Double = 2.8,
    private val offRatio: Double = 1.8,
    private val absMin: Double = 300.0,
) {
    /** 当前是否判为"有声"。 */
    var isVoice: Boolean = false
        private set

    /** 当前估计的环境噪声地板。 */
    private var floor: Double = 200.0

    /** 根据本帧 RMS 能量更新判决；返回是否判为"有声"。 */
    fun decide(rms: Double): Boolean {
        if (rms <= 0.0) return isVoice
        // With the starting floor of 200, the on threshold is 560 and the off threshold is 360. A
        // voiced run holds until RMS drops below the lower one.
        val onTh = Math.max(floor * onRatio, absMin)
        val offTh = Math.max(floor * offRatio, absMin * 0.6)
        val newVoice = if (isVoice) rms >= offTh else rms >= onTh
        isVoice = newVoice
        // 噪声地板用指数平均跟随 RMS：静音时跟得快，有声时只缓慢跟随
        floor = if (newVoice) floor * 0.9995 + rms * 0.0005
                else floor * 0.97 + rms * 0.03
        // At a floor of 50, absMin sets both thresholds, at 300 and 180.
        if (floor < 50.0) floor = 50.0
        return newVoice
    }

    /** 当前噪声地板。 */
    fun noiseFloor(): Double = floor

    /** 清除"有声"判决。 */
    fun reset() { isVoice = false }
}
