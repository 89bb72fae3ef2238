/*
 * Turns per-frame VAD and voiceprint flags into START/STOP commands through a two-state machine.
 * onFrame reads and updates a shared set of timestamps and the hit counter. manualStart,
 * manualStop and penalize write the same fields. The duration getters and snap compute their
 * values from those fields against the injected clock.
 */
package com.calvito.app.walk

import com.calvito.app.ble.Clock
import kotlin.ranges.coerceAtLeast

const val WALK_VOICEPRINT_MATCH = 0.92

// 纯规则状态机：逐帧喂 VAD/声纹结果，产出 START/STOP 指令（无 Android 依赖，可 JVM 自测）。
// 设计：起录门槛 startConfirmHits 帧 user-voice 作短时确认（间隔超 startConfirmGapMs 重新计数）；停录 = 连续 silenceStopMs
// 非语音 + ≥minRecMs 兜底；停后 cooldownMs 内不起录，防该次录音尾巴继续重触发。
class WalkRules(
    private val cfg: WalkConfig = WalkConfig(),
    private val clock: Clock = Clock { System.currentTimeMillis() },
) {
    var state = WalkState.IDLE
        private set

    // Counts user-voice frames while IDLE; cleared on every start and stop.
    private var hits = 0
    private var lastHitAt = 0L
    // Starts at 0, so the first start is not held back by cooldown.
    private var cooldownUntil = 0L
    private var startedAt = 0L
    private var lastVoiceAt = 0L

    // Returns 0 outside RECORDING; coerceAtLeast keeps the result at or above 0 if nowMs is before
    // the stored time.
    fun silenceMs(nowMs: Long = clock.nowMs()): Long =
        if (state == WalkState.RECORDING) (nowMs - lastVoiceAt).coerceAtLeast(0L) else 0L
    fun recMs(nowMs: Long = clock.nowMs()): Long =
        if (state == WalkState.RECORDING) (nowMs - startedAt).coerceAtLeast(0L) else 0L
    fun cooldownLeftMs(nowMs: Long = clock.nowMs()): Long = (cooldownUntil - nowMs).coerceAtLeast(0L)

    // 产出指令。
    fun onFrame(nowMs: Long, voice: Boolean, userVoice: Boolean): WalkCmd {
        // 声纹判为用户但 VAD 无人声：矛盾帧，忽略。
        if (userVoice && !voice) return WalkCmd.NONE
        return when (state) {
            WalkState.IDLE -> if (userVoice) {
                // lastHitAt starts at 0, so the very first hit usually resets a count that is
                // already 0.
                if (nowMs - lastHitAt > cfg.startConfirmGapMs) hits = 0   // 距上次命中超 startConfirmGapMs 才重计数
                hits++; lastHitAt = nowMs
                // Hits keep accumulating during cooldown, so a start can fire on the first frame
                // after cooldown ends.
                if (hits >= cfg.startConfirmHits && nowMs >= cooldownUntil) {
                    state = WalkState.RECORDING; startedAt = nowMs; lastVoiceAt = nowMs; hits = 0
                    WalkCmd.START
                } else WalkCmd.NONE
            } else WalkCmd.NONE
            WalkState.RECORDING -> {
                // Only voice frames refresh lastVoiceAt, so silence is measured from the last
                // voiced frame.
                if (voice) lastVoiceAt = nowMs
                // 停录仅看"连续非语音 = silenceStopMs" + 时长门槛 minRecMs；太短（<minRecMs）不自动停，防刚起就被停。
                if (nowMs - lastVoiceAt >= cfg.silenceStopMs && nowMs - startedAt >= cfg.minRecMs) {
                    autoStop(nowMs)
                    WalkCmd.STOP
                } else WalkCmd.NONE
            }
        }
    }

    // 手动立即进录音：直接 RECORDING、无起录确认。该录音仍受静音停管（onFrame 自判：非语音 ≥silenceStopMs 则停）。
    fun manualStart(nowMs: Long = clock.nowMs()) {
        // Leaves cooldownUntil untouched, so a manual start ignores any cooldown still pending.
        state = WalkState.RECORDING; startedAt = nowMs; lastVoiceAt = nowMs; hits = 0
    }

    // 手动立即停录：与自动停相同，回 IDLE 并设 cooldown。
    fun manualStop(nowMs: Long = clock.nowMs()) { autoStop(nowMs) }

    // 插冷却：nowMs + ms 之前不起录。
    fun penalize(ms: Long, nowMs: Long = clock.nowMs()) { cooldownUntil = nowMs + ms }

    fun snap(nowMs: Long = clock.nowMs()): WalkSnap =
        WalkSnap(state, silenceMs(nowMs), recMs(nowMs), hits, cooldownLeftMs(nowMs))

    private fun autoStop(nowMs: Long) {
        state = WalkState.IDLE
        hits = 0
        cooldownUntil = nowMs + cfg.cooldownMs
    }
}
