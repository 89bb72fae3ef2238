package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards the click to UiActivity together with the captured state.
class PauseClickListener(
    val activity: UiActivity,
    val aiSpeaking: Ref.BooleanRef,
    val segs: Ref.IntRef,
    val player: Ref.ObjectRef<*>,
    val fileRef: Ref.ObjectRef<*>,
    val textCol: LinearLayout,
    val dlgRef: Ref.ObjectRef<*>,
    val status: TextView,
    val mode: Ref.ObjectRef<*>,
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
        // The fields hold nearly the same kinds as CloseClickListener but in different positions.
        // Named arguments keep each value tied to its same-named parameter. Refs stay shared
        // boxes, so changes made by onPauseClick outlive this call.
        UiActivity.onPauseClick(
            activity = activity,
            aiSpeaking = aiSpeaking,
            segs = segs,
            player = player,
            fileRef = fileRef,
            textCol = textCol,
            dlgRef = dlgRef,
            status = status,
            mode = mode,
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
