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
            activity0 = activity0,
            booleanRef1 = booleanRef1,
            intRef2 = intRef2,
            objectRef3 = objectRef3,
            objectRef4 = objectRef4,
            objectRef5 = objectRef5,
            linearLayout6 = linearLayout6,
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
