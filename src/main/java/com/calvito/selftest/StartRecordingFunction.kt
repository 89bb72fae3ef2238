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
    val objectRef0: Ref.ObjectRef<*>,
    val activity1: UiActivity,
    val objectRef2: Ref.ObjectRef<*>,
    val objectRef3: Ref.ObjectRef<*>,
    val intRef4: Ref.IntRef,
    val intRef5: Ref.IntRef,
    val intRef6: Ref.IntRef,
    val objectRef7: Ref.ObjectRef<*>,
    val linearLayout8: LinearLayout,
    val textView9: TextView,
    val textView10: TextView,
    val textView11: TextView,
    val textView12: TextView,
    val objectRef13: Ref.ObjectRef<*>,
    val textView14: TextView,
    val recorder15: PhoneRecorder,
    val text16: String,
    val longRef17: Ref.LongRef,
    val intRef18: Ref.IntRef,
    val objectRef19: Ref.ObjectRef<*>,
    val flag20: Boolean,
    val objectRef21: Ref.ObjectRef<*>,
    val handler22: Handler,
    val textView23: TextView,
    val frameLayout24: FrameLayout,
    val view25: View,
    val booleanRef26: Ref.BooleanRef,
    val longRef27: Ref.LongRef,
    val intRef28: Ref.IntRef,
    val intRef29: Ref.IntRef,
    val longRef30: Ref.LongRef,
    val longRef31: Ref.LongRef,
    val longRef32: Ref.LongRef,
    val objectRef33: Ref.ObjectRef<*>,
    val objectRef34: Ref.ObjectRef<*>,
    val objectRef35: Ref.ObjectRef<*>,
    val objectRef36: Ref.ObjectRef<*>,
    val objectRef37: Ref.ObjectRef<*>,
    val longRef38: Ref.LongRef,
    val list39: ArrayList<*>,
    val objectRef40: Ref.ObjectRef<*>,
    val scrollView41: ScrollView,
    val booleanRef42: Ref.BooleanRef,
    val executor43: ExecutorService
) : Function1<String, Any> {
    // value has a non-null type, and Kotlin checks non-null parameters of public functions. A null
    // arriving from Java code therefore throws NullPointerException before anything is forwarded.
    // Whatever startRecording returns comes back unchanged, and it must be non-null.
    override fun invoke(value: String): Any {
        // Forty-four captured values go through, plus value last. list39, recorder15 and
        // executor43 are the same instances the creator holds. Items added to list39, or tasks
        // submitted to executor43 inside startRecording, therefore affect everyone sharing them. The
        // Ref boxes are read when this runs, not when it was built. text16 and flag20 are fixed at
        // construction.
        return UiActivity.startRecording(
            modeRef = objectRef0,
            activity = activity1,
            fileRef = objectRef2,
            rtErrRef = objectRef3,
            secs = intRef4,
            total = intRef5,
            rtSeq = intRef6,
            curDevRef = objectRef7,
            textCol = linearLayout8,
            clock = textView9,
            tLeft = textView10,
            tRight = textView11,
            hint = textView12,
            player = objectRef13,
            status = textView14,
            recorder = recorder15,
            scene = text16,
            rtLast = longRef17,
            segs = intRef18,
            refresh = objectRef19,
            chatMode = flag20,
            dlgRef = objectRef21,
            handler = handler22,
            countPill = textView23,
            barWrap = frameLayout24,
            barFill = view25,
            aiSpeaking = booleanRef26,
            speakStartAt = longRef27,
            echoPeak = intRef28,
            loudTicks = intRef29,
            uttStart = longRef30,
            aiStopAt = longRef31,
            lastVoiceAt = longRef32,
            pendingSay = objectRef33,
            ttsPlayer = objectRef34,
            tts = objectRef35,
            nowSaying = objectRef36,
            lastAsked = objectRef37,
            lastAskAt = longRef38,
            chatTids = list39,
            aiReplyTo = objectRef40,
            scroller = scrollView41,
            ttsReady = booleanRef42,
            rtQueue = executor43,
            value = value
        )
    }
}
