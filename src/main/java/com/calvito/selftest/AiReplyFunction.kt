package com.calvito.selftest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

// Forwards the string callback to UiActivity together with the captured state.
class AiReplyFunction(
    val ttsRef: Ref.ObjectRef<*>,
    val activity: UiActivity,
    val ttsReady: Ref.BooleanRef,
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
    val objectRef15: Ref.ObjectRef<*>
) : Function1<String, Any> {
    /**
     * value must be non-null, and the non-null Any from onAiReply is returned unchanged.
     */
    override fun invoke(value: String): Any {
        // Only chatMode is a plain captured value here. The Ref boxes let onAiReply's writes be
        // seen by any other holder of the same boxes.
        return UiActivity.onAiReply(
            ttsRef = ttsRef,
            activity = activity,
            ttsReady = ttsReady,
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
            objectRef15 = objectRef15,
            value = value
        )
    }
}
