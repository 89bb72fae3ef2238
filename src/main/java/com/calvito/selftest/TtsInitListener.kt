package com.calvito.selftest

import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Ref

// Forwards text-to-speech initialisation to UiActivity together with the captured state.
class TtsInitListener(
    val booleanRef0: Ref.BooleanRef,
    val objectRef1: Ref.ObjectRef<*>,
    val text2: String,
    val objectRef3: Ref.ObjectRef<*>,
    val objectRef4: Ref.ObjectRef<*>,
    val intRef5: Ref.IntRef,
    val objectRef6: Ref.ObjectRef<*>,
    val booleanRef7: Ref.BooleanRef,
    val longRef8: Ref.LongRef,
    val intRef9: Ref.IntRef,
    val intRef10: Ref.IntRef,
    val longRef11: Ref.LongRef,
    val flag12: Boolean,
    val objectRef13: Ref.ObjectRef<*>,
    val longRef14: Ref.LongRef,
    val activity15: UiActivity,
    val objectRef16: Ref.ObjectRef<*>
) : TextToSpeech.OnInitListener {
    /**
     * The engine calls this when initialisation ends, whether it succeeded or failed. Nothing here
     * checks status, so any success test belongs in onTtsInit.
     */
    override fun onInit(status: Int) {
        // The Ref boxes are shared, so onTtsInit reads their current contents, not those at
        // construction. text2 and flag12 stay exactly as captured.
        UiActivity.onTtsInit(
            ttsReady = booleanRef0,
            ttsRef = objectRef1,
            say = text2,
            nowSaying = objectRef3,
            pendingSay = objectRef4,
            intRef5 = intRef5,
            ttsPlayer = objectRef6,
            aiSpeaking = booleanRef7,
            speakStartAt = longRef8,
            echoPeak = intRef9,
            loudTicks = intRef10,
            aiStopAt = longRef11,
            chatMode = flag12,
            objectRef13 = objectRef13,
            lastVoiceAt = longRef14,
            activity = activity15,
            objectRef16 = objectRef16,
            status = status
        )
    }
}
