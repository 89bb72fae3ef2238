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
    val textCol: LinearLayout,
    val activity: UiActivity,
    val segs: Ref.IntRef,
    val countPill: TextView,
    val hint: TextView,
    val tRight: TextView,
    val label: String,
    val status: TextView,
    val secs: Ref.IntRef,
    val scroller: ScrollView,
    val mode: Ref.ObjectRef<*>,
    val total: Ref.IntRef,
    val barWrap: FrameLayout,
    val barFill: View
) : Function1<Pair<String, String>, Any> {
    /**
     * Both strings in value have non-null types. The result of addSegmentLine is returned as is and
     * must be non-null.
     */
    override fun invoke(value: Pair<String, String>): Any {
        // label stays as captured. segs, secs, total and mode are shared boxes, so
        // their current contents are what addSegmentLine sees.
        return UiActivity.addSegmentLine(
            textCol = textCol,
            activity = activity,
            segs = segs,
            countPill = countPill,
            hint = hint,
            tRight = tRight,
            label = label,
            status = status,
            secs = secs,
            scroller = scroller,
            mode = mode,
            total = total,
            barWrap = barWrap,
            barFill = barFill,
            value = value
        )
    }
}
