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
    val modeRef: Ref.ObjectRef<*>,
    val aiSpeaking: Ref.BooleanRef,
    val ttsReady: Ref.BooleanRef,
    val status: TextView,
    val ttsPlayer: Ref.ObjectRef<*>,
    val tts: Ref.ObjectRef<*>,
    val recorder: PhoneRecorder,
    val clock: TextView,
    val tLeft: TextView,
    val tRight: TextView,
    val hint: TextView,
    val fileRef: Ref.ObjectRef<*>,
    val activity: UiActivity,
    val scene: String,
    val secs: Ref.IntRef,
    val total: Ref.IntRef,
    val refresh: Ref.ObjectRef<*>,
    val rtSeq: Ref.IntRef,
    val curDev: Ref.ObjectRef<*>,
    val handler: Handler,
    val barWrap: FrameLayout,
    val barFill: View,
    val textCol: LinearLayout,
    val segs: Ref.IntRef,
    val scroller: ScrollView,
    val countPill: TextView,
    val pendingSay: Ref.ObjectRef<*>,
    val intRef27: Ref.IntRef,
    val rtErr: Ref.ObjectRef<*>
) : View.OnClickListener {
    /**
     * view is the clicked view, and barFill is a separate captured view. Both reach onStopRecordingClick.
     */
    override fun onClick(view: View) {
        // scene is fixed at construction, while the Ref boxes are read as they stand at click
        // time. recorder is a shared PhoneRecorder instance, so any state onStopRecordingClick changes on
        // it stays changed for its other holders. Arguments bind by name, so renaming a parameter
        // in onStopRecordingClick breaks this call.
        UiActivity.onStopRecordingClick(
            modeRef = modeRef,
            aiSpeaking = aiSpeaking,
            ttsReady = ttsReady,
            status = status,
            ttsPlayer = ttsPlayer,
            tts = tts,
            recorder = recorder,
            clock = clock,
            tLeft = tLeft,
            tRight = tRight,
            hint = hint,
            fileRef = fileRef,
            activity = activity,
            scene = scene,
            secs = secs,
            total = total,
            refresh = refresh,
            rtSeq = rtSeq,
            curDev = curDev,
            handler = handler,
            barWrap = barWrap,
            barFill = barFill,
            textCol = textCol,
            segs = segs,
            scroller = scroller,
            countPill = countPill,
            pendingSay = pendingSay,
            intRef27 = intRef27,
            rtErr = rtErr,
            view = view
        )
    }
}
