/*
 * Drives the progress display while a recording plays back: each run reads the player, updates the
 * clock, labels and bar, saves the position and reposts itself after 300 ms. When the player
 * reports it is no longer playing, it saves the full duration, sets secs to total, switches mode
 * to VIEW, calls the shared refresh callback and stops reposting. All Ref holders are shared with
 * the dialog, so changes made there are seen on the next tick.
 */
package com.calvito.selftest

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

/** 回放：每 300ms 刷新播放进度并保存播放位置，播完回到查看状态 */
internal class VoiceDialogPlayRunnable(
    private val player: Ref.ObjectRef<MediaPlayer?>,
    private val f: File,
    private val secs: Ref.IntRef,
    private val total: Ref.IntRef,
    private val mode: Ref.ObjectRef<String>,
    private val status: TextView,
    private val tRight: TextView,
    private val refresh: Ref.ObjectRef<(() -> Unit)>,
    private val clock: TextView,
    private val activity: UiActivity,
    private val tLeft: TextView,
    private val lastSync: Ref.LongRef,
    private val handler: Handler,
    private val barWrap: FrameLayout,
    private val barFill: View,
) : Runnable {
    override fun run() {
        // A null player ends the loop without reposting.
        val m = player.element ?: return
        try {
            if (!m.isPlaying) {
                openVoiceDialogSavePos(f, m.duration.toLong(), true); secs.element = total.element; mode.element = "VIEW"; status.text = "查看中"; status.setTextColor(Palette.MUTED); tRight.text = ""; refresh.element.invoke(); openVoiceDialogUpdateBar(mode, secs, total, barWrap, barFill); return
            }
            val posMs = m.currentPosition.toLong(); secs.element = (posMs / 1000).toInt(); clock.text = activity.mmss(posMs); tLeft.text = "已录 ${activity.mmss(m.duration.toLong())}"; tRight.text = "播放中"; openVoiceDialogUpdateBar(mode, secs, total, barWrap, barFill)
            // The save is flagged true at most once every 5 s; every other tick passes false.
            if (System.currentTimeMillis() - lastSync.element > 5000) { lastSync.element = System.currentTimeMillis(); openVoiceDialogSavePos(f, posMs, true) } else openVoiceDialogSavePos(f, posMs, false)
            // Any exception above skips this repost, which also ends the loop.
            handler.postDelayed(this, 300)
        } catch (_: Exception) { }
    }
}
