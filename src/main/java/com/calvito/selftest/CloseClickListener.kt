package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards the click to UiActivity together with the captured state.
class CloseClickListener(
    val activity: UiActivity,
    val aiSpeaking: Ref.BooleanRef,
    val segs: Ref.IntRef,
    val player: Ref.ObjectRef<*>,
    val fileRef: Ref.ObjectRef<*>,
    val dlgRef: Ref.ObjectRef<*>,
    val textCol: LinearLayout,
    val status: TextView,
    val modeRef: Ref.ObjectRef<*>,
    val refresh: Ref.ObjectRef<*>,
    val ttsPlayer: Ref.ObjectRef<*>,
    val secs: Ref.IntRef,
    val total: Ref.IntRef,
    val clock: TextView,
    val tLeft: TextView,
    val tRight: TextView,
    val tts: Ref.ObjectRef<*>,
    val barWrap: FrameLayout,
    val barFill: View,
    val hint: TextView,
    val countPill: TextView,
    val pendingSay: Ref.ObjectRef<*>,
    val handler: Handler
) : View.OnClickListener {
    /**
     * view is the clicked view and is kept apart from the captured barFill. A click on any view
     * this listener is attached to lands here.
     */
    override fun onClick(view: View) {
        // dlgRef and textCol sit in the reverse order of PauseClickListener's matching
        // pair. Named arguments stop them being swapped by mistake. Ref boxes are shared, so
        // onCloseClick works on live values.
        UiActivity.onCloseClick(
            activity = activity,
            aiSpeaking = aiSpeaking,
            segs = segs,
            player = player,
            fileRef = fileRef,
            dlgRef = dlgRef,
            textCol = textCol,
            status = status,
            modeRef = modeRef,
            refresh = refresh,
            ttsPlayer = ttsPlayer,
            secs = secs,
            total = total,
            clock = clock,
            tLeft = tLeft,
            tRight = tRight,
            tts = tts,
            barWrap = barWrap,
            barFill = barFill,
            hint = hint,
            countPill = countPill,
            pendingSay = pendingSay,
            handler = handler,
            view = view
        )
    }
}
