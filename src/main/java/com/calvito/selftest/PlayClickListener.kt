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
    val file: File,
    val playerRef: Ref.ObjectRef<*>,
    val activity: UiActivity,
    val secs: Ref.IntRef,
    val total: Ref.IntRef,
    val status: TextView,
    val tRight: TextView,
    val clock: TextView,
    val modeRef: Ref.ObjectRef<*>,
    val refreshRef: Ref.ObjectRef<*>,
    val barWrap: FrameLayout,
    val barFill: View,
    val objectRef13: Ref.ObjectRef<*>,
    val intRef14: Ref.IntRef,
    val objectRef15: Ref.ObjectRef<*>,
    val tLeft: TextView,
    val hint: TextView,
    val objectRef18: Ref.ObjectRef<*>,
    val handler: Handler
) : View.OnClickListener {
    /**
     * view is the view that was clicked, which may differ from the captured barFill. Both are
     * passed on.
     */
    override fun onClick(view: View) {
        // Arguments bind by name, so this order need not follow onPlayClick's. Renaming a parameter
        // there breaks this call. Ref boxes are passed as the same instances, so writes inside
        // onPlayClick reach every other holder.
        UiActivity.onPlayClick(
            booleanRef0 = booleanRef0,
            file = file,
            playerRef = playerRef,
            activity = activity,
            secs = secs,
            total = total,
            status = status,
            tRight = tRight,
            clock = clock,
            modeRef = modeRef,
            refreshRef = refreshRef,
            barWrap = barWrap,
            barFill = barFill,
            objectRef13 = objectRef13,
            intRef14 = intRef14,
            objectRef15 = objectRef15,
            tLeft = tLeft,
            hint = hint,
            objectRef18 = objectRef18,
            handler = handler,
            view = view
        )
    }
}
