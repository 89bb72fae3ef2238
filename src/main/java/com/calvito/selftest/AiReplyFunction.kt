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
            objectRef0 = objectRef0,
            activity1 = activity1,
            booleanRef2 = booleanRef2,
            objectRef3 = objectRef3,
            objectRef4 = objectRef4,
            intRef5 = intRef5,
            objectRef6 = objectRef6,
            booleanRef7 = booleanRef7,
            longRef8 = longRef8,
            intRef9 = intRef9,
            intRef10 = intRef10,
            longRef11 = longRef11,
            flag12 = flag12,
            objectRef13 = objectRef13,
            longRef14 = longRef14,
            objectRef15 = objectRef15,
            value = value
        )
    }
}
