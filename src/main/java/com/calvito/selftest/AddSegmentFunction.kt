package com.calvito.selftest

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.Pair
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

// Forwards the pair callback to UiActivity together with the captured state.
class AddSegmentFunction(
    val linearLayout0: LinearLayout,
    val activity1: UiActivity,
    val intRef2: Ref.IntRef,
    val textView3: TextView,
    val textView4: TextView,
    val textView5: TextView,
    val text6: String,
    val textView7: TextView,
    val intRef8: Ref.IntRef,
    val scrollView9: ScrollView,
    val objectRef10: Ref.ObjectRef<*>,
    val intRef11: Ref.IntRef,
    val frameLayout12: FrameLayout,
    val view13: View
) : Function1<Pair<String, String>, Any> {
    /**
     * Both strings in value have non-null types. The result of addSegmentLine is returned as is and
     * must be non-null.
     */
    override fun invoke(value: Pair<String, String>): Any {
        // text6 stays as captured. intRef2, intRef8, intRef11 and objectRef10 are shared boxes, so
        // their current contents are what addSegmentLine sees.
        return UiActivity.addSegmentLine(
            linearLayout0 = linearLayout0,
            activity1 = activity1,
            intRef2 = intRef2,
            textView3 = textView3,
            textView4 = textView4,
            textView5 = textView5,
            text6 = text6,
            textView7 = textView7,
            intRef8 = intRef8,
            scrollView9 = scrollView9,
            objectRef10 = objectRef10,
            intRef11 = intRef11,
            frameLayout12 = frameLayout12,
            view13 = view13,
            value = value
        )
    }
}
