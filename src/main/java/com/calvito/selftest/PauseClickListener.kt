package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards the click to UiActivity together with the captured state.
class PauseClickListener(
    val activity0: UiActivity,
    val booleanRef1: Ref.BooleanRef,
    val intRef2: Ref.IntRef,
    val objectRef3: Ref.ObjectRef<*>,
    val objectRef4: Ref.ObjectRef<*>,
    val linearLayout5: LinearLayout,
    val objectRef6: Ref.ObjectRef<*>,
    val textView7: TextView,
    val objectRef8: Ref.ObjectRef<*>,
    val objectRef9: Ref.ObjectRef<*>,
    val objectRef10: Ref.ObjectRef<*>,
    val intRef11: Ref.IntRef,
    val intRef12: Ref.IntRef,
    val textView13: TextView,
    val textView14: TextView,
    val textView15: TextView,
    val objectRef16: Ref.ObjectRef<*>,
    val frameLayout17: FrameLayout,
    val view18: View,
    val textView19: TextView,
    val textView20: TextView,
    val objectRef21: Ref.ObjectRef<*>,
    val handler22: Handler
) : View.OnClickListener {
    /**
     * view is the clicked view and is kept apart from the captured view18. A click on any view
     * this listener is attached to lands here.
     */
    override fun onClick(view: View) {
        // The fields hold nearly the same kinds as CloseClickListener but in different positions.
        // Named arguments keep each value tied to its same-named parameter. Refs stay shared
        // boxes, so changes made by onPauseClick outlive this call.
        UiActivity.onPauseClick(
            activity = activity0,
            aiSpeaking = booleanRef1,
            segs = intRef2,
            player = objectRef3,
            fileRef = objectRef4,
            textCol = linearLayout5,
            dlgRef = objectRef6,
            status = textView7,
            mode = objectRef8,
            refresh = objectRef9,
            ttsPlayer = objectRef10,
            secs = intRef11,
            total = intRef12,
            clock = textView13,
            tLeft = textView14,
            tRight = textView15,
            tts = objectRef16,
            barWrap = frameLayout17,
            barFill = view18,
            hint = textView19,
            countPill = textView20,
            pendingSay = objectRef21,
            handler = handler22,
            view = view
        )
    }
}
