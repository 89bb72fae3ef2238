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
            modeRef = objectRef0,
            aiSpeaking = booleanRef1,
            ttsReady = booleanRef2,
            status = textView3,
            ttsPlayer = objectRef4,
            tts = objectRef5,
            recorder = recorder6,
            clock = textView7,
            tLeft = textView8,
            tRight = textView9,
            hint = textView10,
            fileRef = objectRef11,
            activity = activity12,
            scene = text13,
            secs = intRef14,
            total = intRef15,
            refresh = objectRef16,
            rtSeq = intRef17,
            curDev = objectRef18,
            handler = handler19,
            barWrap = frameLayout20,
            barFill = view21,
            textCol = linearLayout22,
            segs = intRef23,
            scroller = scrollView24,
            countPill = textView25,
            pendingSay = objectRef26,
            intRef27 = intRef27,
            rtErr = objectRef28,
            view = view
        )
    }
}
