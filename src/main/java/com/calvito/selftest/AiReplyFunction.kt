package com.calvito.selftest

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

// Forwards the string callback to UiActivity together with the captured state.
class AiReplyFunction(
    val objectRef0: Ref.ObjectRef<*>,
    val activity1: UiActivity,
    val booleanRef2: Ref.BooleanRef,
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
    val objectRef15: Ref.ObjectRef<*>
) : Function1<String, Any> {
    /**
     * value must be non-null, and the non-null Any from onAiReply is returned unchanged.
     */
    override fun invoke(value: String): Any {
        // Only flag12 is a plain captured value here. The Ref boxes let onAiReply's writes be
        // seen by any other holder of the same boxes.
        return UiActivity.onAiReply(
            ttsRef = objectRef0,
            activity = activity1,
            ttsReady = booleanRef2,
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
            objectRef15 = objectRef15,
            value = value
        )
    }
}
