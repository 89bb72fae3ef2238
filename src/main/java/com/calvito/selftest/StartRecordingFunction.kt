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
            objectRef0 = objectRef0,
            activity1 = activity1,
            objectRef2 = objectRef2,
            objectRef3 = objectRef3,
            intRef4 = intRef4,
            intRef5 = intRef5,
            intRef6 = intRef6,
            objectRef7 = objectRef7,
            linearLayout8 = linearLayout8,
            textView9 = textView9,
            textView10 = textView10,
            textView11 = textView11,
            textView12 = textView12,
            objectRef13 = objectRef13,
            textView14 = textView14,
            recorder15 = recorder15,
            text16 = text16,
            longRef17 = longRef17,
            intRef18 = intRef18,
            objectRef19 = objectRef19,
            flag20 = flag20,
            objectRef21 = objectRef21,
            handler22 = handler22,
            textView23 = textView23,
            frameLayout24 = frameLayout24,
            view25 = view25,
            booleanRef26 = booleanRef26,
            longRef27 = longRef27,
            intRef28 = intRef28,
            intRef29 = intRef29,
            longRef30 = longRef30,
            longRef31 = longRef31,
            longRef32 = longRef32,
            objectRef33 = objectRef33,
            objectRef34 = objectRef34,
            objectRef35 = objectRef35,
            objectRef36 = objectRef36,
            objectRef37 = objectRef37,
            longRef38 = longRef38,
            list39 = list39,
            objectRef40 = objectRef40,
            scrollView41 = scrollView41,
            booleanRef42 = booleanRef42,
            executor43 = executor43,
            value = value
        )
    }
}
