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
            activity0 = activity0,
            booleanRef1 = booleanRef1,
            intRef2 = intRef2,
            objectRef3 = objectRef3,
            objectRef4 = objectRef4,
            linearLayout5 = linearLayout5,
            objectRef6 = objectRef6,
            textView7 = textView7,
            objectRef8 = objectRef8,
            objectRef9 = objectRef9,
            objectRef10 = objectRef10,
            intRef11 = intRef11,
            intRef12 = intRef12,
            textView13 = textView13,
            textView14 = textView14,
            textView15 = textView15,
            objectRef16 = objectRef16,
            frameLayout17 = frameLayout17,
            view18 = view18,
            textView19 = textView19,
            textView20 = textView20,
            objectRef21 = objectRef21,
            handler22 = handler22,
            view = view
        )
    }
}
