package com.calvito.selftest

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

// Forwards the click to UiActivity together with the captured state.
class PlayClickListener(
    val booleanRef0: Ref.BooleanRef,
    val file1: File,
    val objectRef2: Ref.ObjectRef<*>,
    val activity3: UiActivity,
    val intRef4: Ref.IntRef,
    val intRef5: Ref.IntRef,
    val textView6: TextView,
    val textView7: TextView,
    val textView8: TextView,
    val objectRef9: Ref.ObjectRef<*>,
    val objectRef10: Ref.ObjectRef<*>,
    val frameLayout11: FrameLayout,
    val view12: View,
    val objectRef13: Ref.ObjectRef<*>,
    val intRef14: Ref.IntRef,
    val objectRef15: Ref.ObjectRef<*>,
    val textView16: TextView,
    val textView17: TextView,
    val objectRef18: Ref.ObjectRef<*>,
    val handler19: Handler
) : View.OnClickListener {
    /**
     * view is the view that was clicked, which may differ from the captured view12. Both are
     * passed on.
     */
    override fun onClick(view: View) {
        // Arguments bind by name, so this order need not follow onPlayClick's. Renaming a parameter
        // there breaks this call. Ref boxes are passed as the same instances, so writes inside
        // onPlayClick reach every other holder.
        UiActivity.onPlayClick(
            booleanRef0 = booleanRef0,
            file1 = file1,
            objectRef2 = objectRef2,
            activity3 = activity3,
            intRef4 = intRef4,
            intRef5 = intRef5,
            textView6 = textView6,
            textView7 = textView7,
            textView8 = textView8,
            objectRef9 = objectRef9,
            objectRef10 = objectRef10,
            frameLayout11 = frameLayout11,
            view12 = view12,
            objectRef13 = objectRef13,
            intRef14 = intRef14,
            objectRef15 = objectRef15,
            textView16 = textView16,
            textView17 = textView17,
            objectRef18 = objectRef18,
            handler19 = handler19,
            view = view
        )
    }
}
