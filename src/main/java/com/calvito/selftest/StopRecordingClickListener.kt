package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvito.app.audio.PhoneRecorder
import kotlin.jvm.internal.Ref

// Forwards the click to UiActivity together with the captured state.
class StopRecordingClickListener(
    val objectRef0: Ref.ObjectRef<*>,
    val booleanRef1: Ref.BooleanRef,
    val booleanRef2: Ref.BooleanRef,
    val textView3: TextView,
    val objectRef4: Ref.ObjectRef<*>,
    val objectRef5: Ref.ObjectRef<*>,
    val recorder6: PhoneRecorder,
    val textView7: TextView,
    val textView8: TextView,
    val textView9: TextView,
    val textView10: TextView,
    val objectRef11: Ref.ObjectRef<*>,
    val activity12: UiActivity,
    val text13: String,
    val intRef14: Ref.IntRef,
    val intRef15: Ref.IntRef,
    val objectRef16: Ref.ObjectRef<*>,
    val intRef17: Ref.IntRef,
    val objectRef18: Ref.ObjectRef<*>,
    val handler19: Handler,
    val frameLayout20: FrameLayout,
    val view21: View,
    val linearLayout22: LinearLayout,
    val intRef23: Ref.IntRef,
    val scrollView24: ScrollView,
    val textView25: TextView,
    val objectRef26: Ref.ObjectRef<*>,
    val intRef27: Ref.IntRef,
    val objectRef28: Ref.ObjectRef<*>
) : View.OnClickListener {
    /**
     * view is the clicked view, and view21 is a separate captured view. Both reach onStopRecordingClick.
     */
    override fun onClick(view: View) {
        // text13 is fixed at construction, while the Ref boxes are read as they stand at click
        // time. recorder6 is a shared PhoneRecorder instance, so any state onStopRecordingClick changes on
        // it stays changed for its other holders. Arguments bind by name, so renaming a parameter
        // in onStopRecordingClick breaks this call.
        UiActivity.onStopRecordingClick(
            objectRef0 = objectRef0,
            booleanRef1 = booleanRef1,
            booleanRef2 = booleanRef2,
            textView3 = textView3,
            objectRef4 = objectRef4,
            objectRef5 = objectRef5,
            recorder6 = recorder6,
            textView7 = textView7,
            textView8 = textView8,
            textView9 = textView9,
            textView10 = textView10,
            objectRef11 = objectRef11,
            activity12 = activity12,
            text13 = text13,
            intRef14 = intRef14,
            intRef15 = intRef15,
            objectRef16 = objectRef16,
            intRef17 = intRef17,
            objectRef18 = objectRef18,
            handler19 = handler19,
            frameLayout20 = frameLayout20,
            view21 = view21,
            linearLayout22 = linearLayout22,
            intRef23 = intRef23,
            scrollView24 = scrollView24,
            textView25 = textView25,
            objectRef26 = objectRef26,
            intRef27 = intRef27,
            objectRef28 = objectRef28,
            view = view
        )
    }
}
