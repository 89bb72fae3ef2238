/*
 * Runs the recording dialog's tick every 500 ms while mode is REC, mirroring recorder seconds and
 * level into the clock and hint. In chat mode it acts as a simple voice detector: while the AI
 * speaks it learns an echo baseline and stops playback on sustained loud input. Otherwise it
 * tracks user speech, slices the PCM after a silence and sends it as a question, or speaks a
 * pending reply once the user is quiet. Every tick then updates the bar, pumps realtime
 * transcription and reposts itself. All state is held in Ref objects shared with the dialog.
 */
package com.calvito.selftest

import android.media.MediaPlayer
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvito.app.audio.PhoneRecorder
import java.io.File
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/** 录音对话框主定时：电平/时钟 + 回声打断 + 端点切句提问 + 实时转写推送 + 进度条，每 500ms 重投 */
internal class VoiceTickRunnable(
    private val mode: Ref.ObjectRef<String>,
    private val secs: Ref.IntRef,
    private val recorder: PhoneRecorder,
    private val clock: TextView,
    private val activity: UiActivity,
    private val tLeft: TextView,
    private val hint: TextView,
    private val rtSeq: Ref.IntRef,
    private val rtErr: Ref.ObjectRef<String>,
    private val f: File?,
    private val chatMode: Boolean,
    private val aiSpeaking: Ref.BooleanRef,
    private val speakStartAt: Ref.LongRef,
    private val echoPeak: Ref.IntRef,
    private val loudTicks: Ref.IntRef,
    private val uttStart: Ref.LongRef,
    private val aiStopAt: Ref.LongRef,
    private val lastVoiceAt: Ref.LongRef,
    private val pendingSay: Ref.ObjectRef<String>,
    private val handler: Handler,
    private val ttsPlayer: Ref.ObjectRef<MediaPlayer>,
    private val tts: Ref.ObjectRef<TextToSpeech>,
    private val nowSaying: Ref.ObjectRef<String>,
    private val lastAsked: Ref.ObjectRef<String>,
    private val lastAskAt: Ref.LongRef,
    private val chatTids: ArrayList<String>,
    private val aiReplyTo: Ref.ObjectRef<((String) -> Unit)?>,
    private val textCol: LinearLayout,
    private val segs: Ref.IntRef,
    private val scroller: ScrollView,
    private val countPill: TextView,
    private val ttsReady: Ref.BooleanRef,
    private val total: Ref.IntRef,
    private val barWrap: FrameLayout,
    private val barFill: View,
    private val curDev: Ref.ObjectRef<String>,
    private val rtLast: Ref.LongRef,
    private val rtQueue: ExecutorService,
) : Runnable {
    override fun run() {
        if (mode.element != "REC") return
        // secs is shared state that openVoiceDialogUpdateBar reads later in this tick.
        secs.element = recorder.seconds
        clock.text = activity.mmss(secs.element * 1000L)
        tLeft.text = "已录 ${activity.mmss(secs.element * 1000L)}"
        val bars = "▁▂▃▄▅▆▇█"
        // Integer division maps the level to a bar glyph, so 47 gives index 3 (▄); coerceIn keeps
        // any level inside the 8 glyphs.
        val lvl = recorder.level / 15
        hint.text = "录音中 · 电平 ${recorder.level}% ${bars.getOrElse(lvl.coerceIn(0, 7)) { bars[0] }} · 已出 ${rtSeq.element} 段" +
            (if (rtErr.element.isNotEmpty()) " · 转写异常：${rtErr.element}" else " · ${f?.name}")
        if (chatMode) {
            val lv = recorder.level
            val now = System.currentTimeMillis()
            // aiSpeaking chooses between echo handling while a reply plays and listening for the
            // user.
            if (aiSpeaking.element) {
                // 起播前 900ms：只采回声基线（扬声器→麦克风残响），不打断
                if (now - speakStartAt.element < 900) {
                    // The echo peak only rises in this window and is not reset here.
                    if (lv > echoPeak.element) echoPeak.element = lv
                } else {
                    // 音量判据跟随回声基线（峰值+10、下限 40）；连续 2 拍（约 1s）大声才打断
                    val shutThresh = maxOf(40, echoPeak.element + 10)
                    // An echo peak of 25 gives a threshold of 40, and a peak of 45 gives 55; any
                    // quieter tick resets the streak, so the loud ticks must be consecutive.
                    if (lv >= shutThresh) {
                        loudTicks.element++
                        if (loudTicks.element >= 2) {
                            loudTicks.element = 0
                            openVoiceDialogAiShutUp(aiSpeaking, ttsPlayer, tts, aiStopAt, pendingSay, nowSaying)
                            // 停播后立刻记句首，并往前回溯一段，免得丢掉开头
                            uttStart.element = maxOf(0L, recorder.pcmWritten - 16000 * 2)
                            // 人正在说：记下此刻，免得停播后 0.8s 内下一拍按旧时刻当静音切句
                            lastVoiceAt.element = now
                            // This replaces the level hint set at the top of the tick until the
                            // next tick rewrites it.
                            hint.text = "你说话，我先停（你说完我再答）"
                        }
                    } else loudTicks.element = 0
                }
                Log.d("XCUI", "电平 $lv%（AI 正在念，回声基线 ${echoPeak.element}，连续 ${loudTicks.element}）")
            } else {
                // Leaving the speaking branch clears any partial loud streak.
                loudTicks.element = 0
                // AI 刚说完 0.8s 内忽略（防把 AI 尾音收进来），电平 ≥18 才算人声
                if (now - aiStopAt.element > 800 && lv >= 18) {
                    // The lookback here is half the one used after interrupting the AI.
                    lastVoiceAt.element = now
                    // 句首往前回溯一段，开头不丢
                    if (uttStart.element < 0) uttStart.element = maxOf(0L, recorder.pcmWritten - 16000)
                }
                // 用户静音超过 1.6s → 切出这段发去提问
                if (uttStart.element >= 0 && now - lastVoiceAt.element > 1600) {
                    // A uttStart of -1 means no utterance is open; it is cleared before slicing so
                    // the same span is never sent twice. If the last voice was at 10.0 s, a tick
                    // at 11.7 s closes the utterance and one at 11.5 s does not.
                    val from = uttStart.element
                    uttStart.element = -1L
                    val pcm = recorder.pcmSlice(from, recorder.pcmWritten)
                    // 太短或峰值太低的段当噪声丢掉
                    if (pcm.size >= 16000 * 2 && openVoiceDialogPeakOf(pcm) >= 300) {
                        openVoiceDialogAskWithUtterance(hint, recorder, rtSeq, activity, lastAsked, lastAskAt, chatTids, pendingSay, aiReplyTo, textCol, segs, scroller, countPill, pcm)
                    }
                } else if (pendingSay.element.isNotEmpty() && uttStart.element < 0 && now - lastVoiceAt.element > 1200) {
                    // 用户安静 1.2s 以上才念待说的回复，别抢话
                    val say = pendingSay.element; pendingSay.element = ""
                    // pendingSay is emptied first so the reply is spoken once; because this is an
                    // else-if, no reply starts on a tick that closes an utterance or while one is
                    // open.
                    openVoiceDialogAiSay(chatMode, nowSaying, lastVoiceAt, pendingSay, activity, ttsPlayer, aiSpeaking, speakStartAt, echoPeak, loudTicks, aiStopAt, ttsReady, tts, say)
                }
            }
        }
        // The bar update, realtime push and repost run on every REC tick, whether or not chatMode
        // is set.
        openVoiceDialogUpdateBar(mode, secs, total, barWrap, barFill)
        // 实时转写推送
        openVoiceDialogPumpRealtime(curDev, recorder, rtLast, rtSeq, rtQueue, activity, rtErr, chatMode, hint, textCol, segs, scroller, countPill)
        // This is the only repost, so the early return when mode is not REC ends the loop.
        handler.postDelayed(this, 500)
    }
}
