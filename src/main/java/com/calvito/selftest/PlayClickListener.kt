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
            file = file1,
            playerRef = objectRef2,
            activity = activity3,
            secs = intRef4,
            total = intRef5,
            status = textView6,
            tRight = textView7,
            clock = textView8,
            modeRef = objectRef9,
            refreshRef = objectRef10,
            barWrap = frameLayout11,
            barFill = view12,
            objectRef13 = objectRef13,
            intRef14 = intRef14,
            objectRef15 = objectRef15,
            tLeft = textView16,
            hint = textView17,
            objectRef18 = objectRef18,
            handler = handler19,
            view = view
        )
    }
}
