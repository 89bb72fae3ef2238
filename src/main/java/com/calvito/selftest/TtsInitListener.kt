package com.calvito.selftest

import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Ref

// Forwards text-to-speech initialisation to UiActivity together with the captured state.
class TtsInitListener(
    val ttsReady: Ref.BooleanRef,
    val ttsRef: Ref.ObjectRef<*>,
    val say: String,
    val nowSaying: Ref.ObjectRef<*>,
    val pendingSay: Ref.ObjectRef<*>,
    val intRef5: Ref.IntRef,
    val ttsPlayer: Ref.ObjectRef<*>,
    val aiSpeaking: Ref.BooleanRef,
    val speakStartAt: Ref.LongRef,
    val echoPeak: Ref.IntRef,
    val loudTicks: Ref.IntRef,
    val aiStopAt: Ref.LongRef,
    val chatMode: Boolean,
    val objectRef13: Ref.ObjectRef<*>,
    val lastVoiceAt: Ref.LongRef,
    val activity: UiActivity,
    val objectRef16: Ref.ObjectRef<*>
) : TextToSpeech.OnInitListener {
    /**
     * The engine calls this when initialisation ends, whether it succeeded or failed. Nothing here
     * checks status, so any success test belongs in onTtsInit.
     */
    override fun onInit(status: Int) {
        // The Ref boxes are shared, so onTtsInit reads their current contents, not those at
        // construction. say and chatMode stay exactly as captured.
        UiActivity.onTtsInit(
            ttsReady = ttsReady,
            ttsRef = ttsRef,
            say = say,
            nowSaying = nowSaying,
            pendingSay = pendingSay,
            intRef5 = intRef5,
            ttsPlayer = ttsPlayer,
            aiSpeaking = aiSpeaking,
            speakStartAt = speakStartAt,
            echoPeak = echoPeak,
            loudTicks = loudTicks,
            aiStopAt = aiStopAt,
            chatMode = chatMode,
            objectRef13 = objectRef13,
            lastVoiceAt = lastVoiceAt,
            activity = activity,
            objectRef16 = objectRef16,
            status = status
        )
    }
}
