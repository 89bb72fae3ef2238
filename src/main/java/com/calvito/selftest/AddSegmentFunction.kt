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
            textCol = linearLayout0,
            activity = activity1,
            segs = intRef2,
            countPill = textView3,
            hint = textView4,
            tRight = textView5,
            label = text6,
            status = textView7,
            secs = intRef8,
            scroller = scrollView9,
            mode = objectRef10,
            total = intRef11,
            barWrap = frameLayout12,
            barFill = view13,
            value = value
        )
    }
}
