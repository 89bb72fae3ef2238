package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Forwards the click to UiActivity together with the captured state.
class CloseClickListener(
    val activity0: UiActivity,
    val booleanRef1: Ref.BooleanRef,
    val intRef2: Ref.IntRef,
    val objectRef3: Ref.ObjectRef<*>,
    val objectRef4: Ref.ObjectRef<*>,
    val objectRef5: Ref.ObjectRef<*>,
    val linearLayout6: LinearLayout,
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
        // objectRef5 and linearLayout6 sit in the reverse order of PauseClickListener's matching
        // pair. Named arguments stop them being swapped by mistake. Ref boxes are shared, so
        // onCloseClick works on live values.
        UiActivity.onCloseClick(
            activity = activity0,
            aiSpeaking = booleanRef1,
            segs = intRef2,
            player = objectRef3,
            fileRef = objectRef4,
            dlgRef = objectRef5,
            textCol = linearLayout6,
            status = textView7,
            modeRef = objectRef8,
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
