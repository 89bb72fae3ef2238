package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvito.app.audio.PhoneRecorder
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

// Forwards the string callback to UiActivity together with the captured state.
class StartRecordingFunction(
    val modeRef: Ref.ObjectRef<*>,
    val activity: UiActivity,
    val fileRef: Ref.ObjectRef<*>,
    val rtErrRef: Ref.ObjectRef<*>,
    val secs: Ref.IntRef,
    val total: Ref.IntRef,
    val rtSeq: Ref.IntRef,
    val curDevRef: Ref.ObjectRef<*>,
    val textCol: LinearLayout,
    val clock: TextView,
    val tLeft: TextView,
    val tRight: TextView,
    val hint: TextView,
    val player: Ref.ObjectRef<*>,
    val status: TextView,
    val recorder: PhoneRecorder,
    val scene: String,
    val rtLast: Ref.LongRef,
    val segs: Ref.IntRef,
    val refresh: Ref.ObjectRef<*>,
    val chatMode: Boolean,
    val dlgRef: Ref.ObjectRef<*>,
    val handler: Handler,
    val countPill: TextView,
    val barWrap: FrameLayout,
    val barFill: View,
    val aiSpeaking: Ref.BooleanRef,
    val speakStartAt: Ref.LongRef,
    val echoPeak: Ref.IntRef,
    val loudTicks: Ref.IntRef,
    val uttStart: Ref.LongRef,
    val aiStopAt: Ref.LongRef,
    val lastVoiceAt: Ref.LongRef,
    val pendingSay: Ref.ObjectRef<*>,
    val ttsPlayer: Ref.ObjectRef<*>,
    val tts: Ref.ObjectRef<*>,
    val nowSaying: Ref.ObjectRef<*>,
    val lastAsked: Ref.ObjectRef<*>,
    val lastAskAt: Ref.LongRef,
    val chatTids: ArrayList<*>,
    val aiReplyTo: Ref.ObjectRef<*>,
    val scroller: ScrollView,
    val ttsReady: Ref.BooleanRef,
    val rtQueue: ExecutorService
) : Function1<String, Any> {
    // value has a non-null type, and Kotlin checks non-null parameters of public functions. A null
    // arriving from Java code therefore throws NullPointerException before anything is forwarded.
    // Whatever startRecording returns comes back unchanged, and it must be non-null.
    override fun invoke(value: String): Any {
        // Forty-four captured values go through, plus value last. chatTids, recorder and
        // rtQueue are the same instances the creator holds. Items added to chatTids, or tasks
        // submitted to rtQueue inside startRecording, therefore affect everyone sharing them. The
        // Ref boxes are read when this runs, not when it was built. scene and chatMode are fixed at
        // construction.
        return UiActivity.startRecording(
            modeRef = modeRef,
            activity = activity,
            fileRef = fileRef,
            rtErrRef = rtErrRef,
            secs = secs,
            total = total,
            rtSeq = rtSeq,
            curDevRef = curDevRef,
            textCol = textCol,
            clock = clock,
            tLeft = tLeft,
            tRight = tRight,
            hint = hint,
            player = player,
            status = status,
            recorder = recorder,
            scene = scene,
            rtLast = rtLast,
            segs = segs,
            refresh = refresh,
            chatMode = chatMode,
            dlgRef = dlgRef,
            handler = handler,
            countPill = countPill,
            barWrap = barWrap,
            barFill = barFill,
            aiSpeaking = aiSpeaking,
            speakStartAt = speakStartAt,
            echoPeak = echoPeak,
            loudTicks = loudTicks,
            uttStart = uttStart,
            aiStopAt = aiStopAt,
            lastVoiceAt = lastVoiceAt,
            pendingSay = pendingSay,
            ttsPlayer = ttsPlayer,
            tts = tts,
            nowSaying = nowSaying,
            lastAsked = lastAsked,
            lastAskAt = lastAskAt,
            chatTids = chatTids,
            aiReplyTo = aiReplyTo,
            scroller = scroller,
            ttsReady = ttsReady,
            rtQueue = rtQueue,
            value = value
        )
    }
}
