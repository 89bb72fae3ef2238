/*
 * Calls the dialog's shared refresh callback every 500 ms and stops rescheduling once the dialog
 * is no longer showing.
 */
package com.calvito.selftest

import android.app.Dialog
import android.os.Handler
import kotlin.jvm.internal.Ref

/** 对话框显示期间每 500ms 刷新一次 */
internal class WalkRefreshRunnable(
    private val dlg: Dialog,
    private val refresh: Ref.ObjectRef<(() -> Unit)>,
    private val handler: Handler,
) : Runnable {
    override fun run() {
        if (!dlg.isShowing) return
        refresh.element.invoke()
        handler.postDelayed(this, 500)
    }
}
