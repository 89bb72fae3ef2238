/*
 * Bundles eighteen values and passes them as they stand to one static UiActivity call. Most of
 * them are shared Ref holders of counts, times and flags. The runnable reads no holder itself, so
 * the summary gets whatever the holders contain at the moment it runs.
 */
package com.calvito.selftest

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.selfTestSummary. */
class SelfTestSummaryRunnable(
    @JvmField val title: String?,
    @JvmField val ui: LinearLayout?,
    @JvmField val activity: UiActivity?,
    @JvmField val lineCount: Ref.IntRef?,
    @JvmField val log: ScrollView?,
    @JvmField val t0: TextView?,
    @JvmField val withUsage: Boolean,
    @JvmField val lastUsage: Ref.ObjectRef<*>?,
    @JvmField val nowMs: Ref.LongRef?,
    @JvmField val minuteTrend: Ref.ObjectRef<*>?,
    @JvmField val activeTicket: Ref.ObjectRef<*>?,
    @JvmField val ticketDone: Ref.BooleanRef?,
    @JvmField val maxTicketMs: Ref.LongRef?,
    @JvmField val passCount: Ref.IntRef?,
    @JvmField val failCount: Ref.IntRef?,
    @JvmField val lastFps: Ref.LongRef?,
    @JvmField val userStop: Ref.BooleanRef?,
    @JvmField val reason: Ref.ObjectRef<*>?
) : Runnable {

    override fun run() {
        // withUsage is a plain Boolean fixed when the runnable is built. ticketDone and userStop,
        // by contrast, are BooleanRef holders that other code can change before this runs.
        UiActivity.selfTestSummary(title, ui, activity, lineCount, log, t0, withUsage,
            lastUsage, nowMs, minuteTrend, activeTicket, ticketDone, maxTicketMs, passCount, failCount, lastFps,
            userStop, reason)
    }
}
