/*
 * Runs a device-free self-test that prints PASS or FAIL for each check. The V group checks the
 * VAD, the S group checks voiceprint similarity on synthetic tones, and the R group checks
 * WalkRules timing driven by a fake clock variable. All R checks share one WalkRules and one
 * `now`, so each depends on the state left by the one before it and their order must be kept.
 */
package com.calvito.app.walk

import com.calvito.app.ble.Clock
import kotlin.math.PI
import kotlin.math.sin

// ===== WalkSelfTest.kt：无设备自测清单 V/S/R =====

fun main() {
    var checks = 0
    fun check(id: String, ok: Boolean) {
        checks++
        println(if (ok) "PASS $id" else "FAIL $id")
    }

    // ---- V 组：VAD ----
    val vad = Vad()
    var anyVoice = false
    // decide is evaluated before the `||`, so all 100 quiet frames reach the VAD even after one
    // returns true.
    repeat(100) { anyVoice = vad.decide(150.0) || anyVoice }
    check("V01 静音不误报人声", !anyVoice)
    check("V02 高出噪声底报人声", vad.decide(1200.0))
    // Runs right after the voiced frame of V02, at twice the current noise floor.
    check("V03 迟回差：余音不断句", vad.decide(vad.noiseFloor() * 2.0))

    // ---- S 组：声纹 ----
    // 基频 hz 加二次谐波的合成音
    fun tone(sr: Int, hz: Int, sec: Double): ShortArray {
        // For example, 1.3 s at 16000 Hz gives 20800 samples; the peak stays below 0.7 × 32000 =
        // 22400, which fits in a Short.
        val n = (sec * sr).toInt()
        return ShortArray(n) { i ->
            val w = 2 * PI * hz
            ((sin(w * i / sr) * 0.5 + sin(w * 2 * i / sr) * 0.2) * 32000).toInt().toShort()
        }
    }

    val ref = SpeakerModel.feature(tone(16000, 400, 1.0), 16000)
    val same = SpeakerModel.feature(tone(16000, 400, 1.3), 16000)
    val diff = SpeakerModel.feature(tone(16000, 3000, 1.0), 16000)
    check("S01 特征维度", ref.size == 8)
    val sSame = SpeakerModel.cosine(ref, same)
    val sDiff = SpeakerModel.cosine(ref, diff)
    check("S02 同源相似度应高（$sSame）", sSame >= WALK_VOICEPRINT_MATCH)
    check("S03 异源相似度应低（$sDiff）", sDiff < WALK_VOICEPRINT_MATCH)
    check("S04 静音段相似度为 0", SpeakerModel.cosine(SpeakerModel.feature(ShortArray(16000)), ref) == 0.0)

    // ---- R 组：规则状态机（注入假时钟）----
    var now = 100_000L
    // The lambda captures `now`, so tick also moves the time seen by default nowMs arguments.
    val rules = WalkRules(WalkConfig(), Clock { now })
    fun feed(voice: Boolean, user: Boolean = false): WalkCmd = rules.onFrame(now, voice, user)
    fun tick(ms: Long) { now += ms }

    // Both frames share the same `now`, so the gap is 0 and the hit count is not reset.
    feed(true, true); feed(true, true)
    check("R01 两帧不起录", rules.state == WalkState.IDLE)
    check("R02 第三帧起录", feed(true, true) == WalkCmd.START && rules.state == WalkState.RECORDING)

    // Starting from the START frame at time T, voice arrives at T+1000 and T+26000. At the check,
    // recording has run 36 s with 10 s of silence.
    tick(1000); feed(true)                            // 持续有人声，刷新静音计时
    tick(25_000); feed(true)
    tick(10_000)                                      // 静音 10s，未到停阈值
    check("R03 有人声 35 秒不停", feed(false) == WalkCmd.NONE && rules.state == WalkState.RECORDING)
    // Silence now totals 40 100 ms since the last voice frame.
    tick(30_100)
    check("R04 静音 30 秒自动停", feed(false) == WalkCmd.STOP && rules.state == WalkState.IDLE)

    tick(500)
    // 停录后立即再喂用户声纹帧 → 冷却期内不起录。
    var cmd = WalkCmd.NONE
    // These frames land 650 to 1250 ms after the stop.
    repeat(5) { tick(150); cmd = feed(true, true) }
    check("R05 冷却期内不起录", cmd == WalkCmd.NONE && rules.state == WalkState.IDLE)

    tick(9_000)
    repeat(3) { tick(150); cmd = feed(true, true) }
    check("R06 冷却过后起录", cmd == WalkCmd.START)
    rules.manualStop(now)
    tick(10_000)
    feed(true, true)                                  // hits=1, lastHitAt=now
    tick(4_000)                                       // 间隔过长
    feed(true, true)                                  // hits 重新计数
    check("R07 确认帧间隔太久重新数", feed(true, true) != WalkCmd.START)
    // This frame is the third hit since the reset, and it starts the recording that R08 then
    // stops.
    tick(1000); rules.onFrame(now, true, true)
    tick(30_100)
    check("R08 正常录音静音 30 秒停", rules.onFrame(now, false, false) == WalkCmd.STOP)

    // R09：手动录音中静音同样自动停
    rules.manualStart(now)
    tick(30_100)
    check("R09 手动录音也受静音停管", rules.onFrame(now, false, false) == WalkCmd.STOP)

    // R10：penalize 立即生效
    tick(10_000)
    rules.penalize(60_000)
    tick(1000)
    // The call uses the clock default, so 60 000 − 1000 = 59 000 ms remain.
    check("R10 惩罚冷却剩余>0", rules.cooldownLeftMs() > 30_000)

    println(if (checks > 0) "DONE checks=$checks" else "DONE")
}
