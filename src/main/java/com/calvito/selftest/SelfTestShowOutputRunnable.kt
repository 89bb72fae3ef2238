package com.calvito.selftest

import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/** Runnable that hands its captured values to UiActivity.selfTestShowOutput. */
class SelfTestShowOutputRunnable(
    @JvmField val output: File?,
    @JvmField val activity: UiActivity?,
    @JvmField val gl0: Ref.ObjectRef<*>?,
    @JvmField val gl1: Ref.ObjectRef<*>?,
    @JvmField val port: Ref.IntRef?,
    @JvmField val outputText: TextView?,
    @JvmField val tts2: TextView?,
    @JvmField val ticketForUdp: TextView?
) : Runnable {

    override fun run() {
        // The order must match the target. outputText, tts2 and ticketForUdp are all TextView,
        // and gl0 and gl1 share a type.
        UiActivity.selfTestShowOutput(output, activity, gl0, gl1, port, outputText, tts2,
            ticketForUdp)
    }
}
