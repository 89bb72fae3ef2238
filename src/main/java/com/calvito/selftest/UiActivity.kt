/*
 * Builds a three-page activity (ring device, recordings, account) and the helpers behind its voice
 * dialog, editor and audio self-test. Blocking network, file and device work runs on `pool`, and
 * every view change is posted back through `uiHandler` to the main thread. State that several
 * callbacks share lives in Kotlin `Ref` boxes. `openVoiceDialog` and similar builders create these
 * boxes and hand the same instances to listener, function and runnable objects, several of which
 * call back into the companion functions. The companion functions cast the boxes back to concrete
 * element types, which is why unchecked-cast warnings are suppressed. `scanGeneration` and
 * `listGen` are bumped on each new request, and any result whose captured generation no longer
 * matches is dropped.
 */
@file:Suppress("UNCHECKED_CAST")

package com.calvito.selftest

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvito.app.audio.Mp3Kit
import com.calvito.app.audio.PhoneRecorder
import com.calvito.app.audio.WavHeader
import com.calvito.app.ble.RingLink
import com.calvito.app.walk.WalkCmd
import com.calvito.app.walk.WalkMonitor
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/** 配色（ARGB） */
internal object Palette {
    /**
     * Each constant is a packed ARGB int. The hex literal is larger than Int.MAX_VALUE, so Kotlin
     * types it as Long, and `toInt()` keeps the same 32 bits as a negative Int.
     */
    const val PRIMARY = 0xFF3B6FD4.toInt()
    const val PRIMARY_SOFT = 0xFFDCE6F8.toInt()
    const val SOFT = 0xFFF3F5F9.toInt()
    const val LINE = 0xFFD5DAE3.toInt()
    const val MUTED = 0xFF7D8594.toInt()
}

/**
 * The element type comes from `v`, so `oref("")` gives an `ObjectRef<String>` and `oref(dlg)`
 * gives an `ObjectRef<Dialog>`. All holders see a write to `element` because the box itself is
 * shared.
 */
private fun <T> oref(v: T) = Ref.ObjectRef<T>().also { it.element = v }
/**
 * Starts at 0. Callers that need a fresh per-call counter pass `iref()` directly instead of a
 * shared box.
 */
private fun iref() = Ref.IntRef()
/**
 * Defaults to 0. `lref(-1L)` is used where a negative value means "not started yet" (`uttStart`).
 */
private fun lref(v: Long = 0L) = Ref.LongRef().also { it.element = v }
/**
 * Starts false.
 */
private fun bref() = Ref.BooleanRef()

/** 播放位置（按文件路径）与服务端音频 id（上传后才有） */
private val positions = ConcurrentHashMap<String, Long>()
/**
 * Maps a file path to the server audio id. `transcribe` fills it only after a 2xx upload, so a
 * path with no entry was never uploaded from this process. It and `positions` are concurrent maps
 * because pool threads write them while the main thread reads them.
 */
internal val audioIds = ConcurrentHashMap<String, String>()

/** 转写段落加一行：段数 +1、更新计数、滚到底 */
private fun appendLine(textCol: LinearLayout, segs: Ref.IntRef, scroller: ScrollView, countPill: TextView, s: String) {
    // Creates the segment row with the container's context, so it inherits the dialog's theme.
    textCol.addView(TextView(textCol.context).apply { text = s; textSize = 15f })
    // `segs` is the running segment count shown in `countPill`, and it is reset to 0 by
    // `startRecording`.
    segs.element++
    countPill.text = "${segs.element} 段"
    // The scroll is posted so it runs after the next layout pass has measured the new child.
    // Scrolling at once would stop at the previous bottom. All callers reach this function through
    // `uiHandler`, so view access stays on the main thread.
    scroller.post { scroller.fullScroll(View.FOCUS_DOWN) }
}

/** 打断 AI：停掉两路播报，记停播时刻，待说/在说都清空（你说完我再答） */
fun openVoiceDialogAiShutUp(aiSpeaking: Ref.BooleanRef, ttsPlayer: Ref.ObjectRef<MediaPlayer>, tts: Ref.ObjectRef<TextToSpeech>,
                            aiStopAt: Ref.LongRef, pendingSay: Ref.ObjectRef<String>, nowSaying: Ref.ObjectRef<String>) {
    // `stop()` throws IllegalStateException on a player that was never started or has already been
    // released. runCatching keeps that from skipping the `release()` call.
    ttsPlayer.element?.let { runCatching { it.stop(); it.release() } }
    // Cleared so no later code touches the released player.
    ttsPlayer.element = null
    tts.element?.stop()
    // `aiStopAt` records when speech was cut off, for the timing checks that read it.
    aiSpeaking.element = false; aiStopAt.element = System.currentTimeMillis()
    // Clearing `nowSaying` turns the pending `done` callback in `openVoiceDialogAiSay` into a
    // no-op, because that callback only resets state while `nowSaying` still equals its own text.
    pendingSay.element = ""; nowSaying.element = ""
}

/** 16 位小端单声道 PCM 的最大绝对采样值 */
fun openVoiceDialogPeakOf(pcm: ByteArray): Int {
    // Scans every sample. An empty array returns 0.
    var peak = 0
    var i = 0
    // The `i + 1 < size` guard drops a trailing odd byte, so a 5-byte array yields two samples.
    while (i + 1 < pcm.size) {
        // The high byte at `i + 1` is shifted up, and the low byte is masked to 0..255 so its sign
        // does not leak. `toShort` then sign-extends the result. Example: bytes 0x10, 0xFF give
        // 0xFF10, which is -240, so the peak is 240. Bytes 0x00, 0x80 give -32768, so the largest
        // possible peak is 32768.
        val s = Math.abs(((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt())
        if (s > peak) peak = s
        i += 2
    }
    // Returns 0 for silence or an empty slice.
    return peak
}

/** 切出这段发去提问：转写 → 去重 → 提问 → AI 回复交给 aiReplyTo，或留给定时器念 */
fun openVoiceDialogAskWithUtterance(hint: TextView, recorder: PhoneRecorder, rtSeq: Ref.IntRef, activity: UiActivity,
                                    lastAsked: Ref.ObjectRef<String>, lastAskAt: Ref.LongRef, chatTids: ArrayList<String>,
                                    pendingSay: Ref.ObjectRef<String>, aiReplyTo: Ref.ObjectRef<((String) -> Unit)?>,
                                    textCol: LinearLayout, segs: Ref.IntRef, scroller: ScrollView, countPill: TextView, pcm: ByteArray) {
    // Set on the main thread before the background work starts, so the user sees progress at once.
    hint.text = "听到一句，识别中…"
    // Everything below blocks (WAV write, upload, polling, chat), so it runs on the shared pool
    // and never on the main thread.
    activity.pool.execute {
        try {
            // A null slice file ends the task silently, with no hint update.
            val wav = recorder.writeSliceWav(pcm, "ask_${System.currentTimeMillis()}.wav") ?: return@execute
            // `transcribe` polls for up to about 30 seconds, so this pool thread is held that
            // long.
            val (tid, q) = activity.transcribe(wav, "CHAT", "手机")
            val now = System.currentTimeMillis()
            // Drops blank text and repeats of the last question within 10 s. Example: the same
            // sentence 3 s after the previous ask is ignored, while 12 s after it is asked again.
            if (q.isBlank() || (q == lastAsked.element && now - lastAskAt.element < 10_000)) return@execute
            // The dedupe state is updated before asking, so a repeat arriving while the chat
            // request is in flight is already filtered.
            lastAsked.element = q; lastAskAt.element = now; chatTids.add(tid)
            // `rtSeq` is bumped on the main thread along with the user's line.
            activity.uiHandler.post { rtSeq.element++; appendLine(textCol, segs, scroller, countPill, "我：$q") }
            // Blocking chat request. Any exception here lands in the catch below, and the user
            // line already posted stays visible.
            val reply = Api.chatAsk(q)
            // The reply line is appended first. Then the reply is spoken through `aiReplyTo` when
            // a callback is set, or else stored in `pendingSay` for later pickup, replacing any
            // earlier pending text.
            activity.uiHandler.post {
                appendLine(textCol, segs, scroller, countPill, "AI：$reply")
                val say = aiReplyTo.element
                if (say != null) say(reply) else pendingSay.element = reply
            }
        } catch (e: Exception) {
            // Any failure in the chain shows its message in the hint, and nothing else is rolled
            // back.
            activity.uiHandler.post { hint.text = "提问失败：${e.message}" }
        }
    }
}

/** 念一句：用户刚说过话就先挂起；本机 TTS 就绪走本机，否则走服务端合成 + MediaPlayer */
fun openVoiceDialogAiSay(chatMode: Boolean, nowSaying: Ref.ObjectRef<String>, lastVoiceAt: Ref.LongRef,
                         pendingSay: Ref.ObjectRef<String>, activity: UiActivity, ttsPlayer: Ref.ObjectRef<MediaPlayer>,
                         aiSpeaking: Ref.BooleanRef, speakStartAt: Ref.LongRef, echoPeak: Ref.IntRef, loudTicks: Ref.IntRef,
                         aiStopAt: Ref.LongRef, ttsReady: Ref.BooleanRef, tts: Ref.ObjectRef<TextToSpeech>, say: String) {
    // Blank replies are never spoken.
    if (say.isBlank()) return
    val now = System.currentTimeMillis()
    // In chat mode, a reply that arrives within 1200 ms of the user's last voice is parked instead
    // of spoken. Example: lastVoiceAt 1000 ms ago means it is stored in `pendingSay`, while 1500
    // ms ago means it is spoken now. Parking replaces any earlier pending text.
    if (chatMode && now - lastVoiceAt.element < 1200) { pendingSay.element = say; return }
    // `nowSaying` is set before playback begins so the `done` callback can tell whether it still
    // belongs to the current utterance.
    nowSaying.element = say; aiSpeaking.element = true; speakStartAt.element = now
    // Echo counters restart at 0 for each utterance.
    echoPeak.element = 0; loudTicks.element = 0
    // Runs from TTS or MediaPlayer callback threads, so the state reset is posted to the main
    // thread. The trailing `Unit` makes the lambda return Unit instead of `post`'s Boolean.
    val done = {
        activity.uiHandler.post {
            // The reset happens only if no newer utterance has replaced this one. Otherwise an
            // older completion would mark the newer speech as finished.
            if (nowSaying.element == say) { aiSpeaking.element = false; aiStopAt.element = System.currentTimeMillis(); nowSaying.element = "" }
        }
        Unit
    }
    // Read once so the null check and the calls below use the same instance even if the box
    // changes.
    val t = tts.element
    if (ttsReady.element && t != null) {
        // The listener is replaced on every call, so only the latest `done` fires.
        // `onError(String)` is still abstract in `UtteranceProgressListener`, so it must be
        // overridden even though it is deprecated.
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { done() }
            @Deprecated("Deprecated in Java") override fun onError(id: String?) { done() }
        })
        // QUEUE_FLUSH drops anything still queued on the engine. The fixed utterance id is fine
        // because `done` ignores the id.
        t.speak(say, TextToSpeech.QUEUE_FLUSH, null, "say")
        return
    }
    // Fallback when local TTS is not ready or not created: server synthesis, then streaming with
    // MediaPlayer on a pool thread.
    activity.pool.execute {
        try {
            val r = Api.tts(say)
            // Uses `audio_url`, or `url` when `audio_url` is missing or empty.
            val url = r.optString("audio_url").ifEmpty { r.optString("url") }
            val mp = MediaPlayer()
            // A relative path such as "/x.mp3" is prefixed with `Api.base`. Anything starting with
            // "http" covers both http and https.
            mp.setDataSource(if (url.startsWith("http")) url else Api.base + url)
            mp.setOnCompletionListener { done() }
            // `prepare()` is synchronous and blocks this pool thread while the stream buffers.
            mp.prepare(); mp.start()
            // The box is filled only after `start()`, so the player becomes reachable once
            // playback is running. If any step throws, `done` still clears the speaking state.
            ttsPlayer.element = mp
        } catch (e: Exception) { done() }
    }
}

/** 进度条：录音中画满，播放/查看按 secs/total */
fun openVoiceDialogUpdateBar(mode: Ref.ObjectRef<String>, secs: Ref.IntRef, total: Ref.IntRef, barWrap: FrameLayout, barFill: View) {
    // The bar is full while recording or when the length is unknown (total ≤ 0). Otherwise it
    // shows the clamped ratio. Example: secs 30, total 120 gives 0.25, and secs 130, total 120
    // clamps to 1.
    val frac = if (mode.element == "REC" || total.element <= 0) 1f else (secs.element.toFloat() / total.element).coerceIn(0f, 1f)
    // A fill view without layout params is left unchanged.
    val lp = barFill.layoutParams ?: return
    // Before the first layout `barWrap.width` is 0, so the fill stays empty until the next update
    // after layout. Example: width 800 at 0.25 gives 200 px.
    lp.width = (barWrap.width * frac).toInt()
    // Reassigning `layoutParams` triggers requestLayout. Mutating `lp` alone would not redraw.
    barFill.layoutParams = lp
}

/** 实时转写推送：攒够 5 秒新 PCM 就切片排队转写，结果追加到正文（对话模式由切句提问负责） */
fun openVoiceDialogPumpRealtime(curDev: Ref.ObjectRef<String>, recorder: PhoneRecorder, rtLast: Ref.LongRef, rtSeq: Ref.IntRef,
                                rtQueue: ExecutorService, activity: UiActivity, rtErr: Ref.ObjectRef<String>, chatMode: Boolean,
                                hint: TextView, textCol: LinearLayout, segs: Ref.IntRef, scroller: ScrollView, countPill: TextView) {
    // In chat mode, utterance slicing does the transcription, so no realtime slices are pushed.
    if (chatMode) return
    // Byte offsets into the recorder's PCM. The threshold 5 × 32000 = 160000 bytes is what the
    // existing comment calls five seconds. Example: last 0, written 150000 returns early, while
    // written 170000 slices 0..170000.
    val from = rtLast.element
    val to = recorder.pcmWritten
    if (to - from < 5 * 32000) return
    // The mark advances before the work is queued. The next slice starts at `to` even if this one
    // fails, and a failed slice is not retried.
    rtLast.element = to
    val dev = curDev.element
    // `rtQueue` is the single-thread executor made per dialog, so slices are transcribed one at a
    // time in order.
    rtQueue.execute {
        try {
            // The file name carries the slice's start offset, which keeps names distinct within
            // one recording.
            val wav = recorder.writeSliceWav(recorder.pcmSlice(from, to), "rt_$from.wav") ?: return@execute
            val text = activity.transcribe(wav, "REALTIME", dev).second
            // The timestamp is `from / 32` ms, consistent with the 32000-per-second threshold.
            // Example: from 320000 gives 10000 ms, shown as "00:10". A success also clears any
            // earlier error.
            activity.uiHandler.post {
                rtErr.element = ""; rtSeq.element++
                if (text.isNotBlank()) appendLine(textCol, segs, scroller, countPill, "[${activity.mmss(from / 32)}] $text")
            }
        } catch (e: Exception) {
            // `rtErr` keeps only the latest failure message, with a fixed fallback when the
            // exception has none.
            activity.uiHandler.post { rtErr.element = e.message ?: "网络错误" }
        }
    }
}

/** 记住播放位置；force 时同步给服务端（上传过才有 id） */
fun openVoiceDialogSavePos(f: File, posMs: Long, force: Boolean) {
    // The local position is always stored, even for files never uploaded.
    positions[f.path] = posMs
    // Without a server id (never uploaded) nothing is synced.
    val id = audioIds[f.path] ?: return
    // Only forced saves hit the network, on a throwaway thread. Failures are swallowed by
    // runCatching.
    if (force) Thread { runCatching { Api.audioPlayback(id, posMs) } }.start()
}

/**
 * Single activity. `onCreate` initialises the modules and the recorder, the pager builds pages on
 * demand, and `ticker` keeps the ring card fresh every 2 s.
 */
class UiActivity : Activity() {

    /** 日期时间编辑器的一行：日期 yyyy-MM-dd + 时刻 HH:mm */
    class DtRow(val day: EditText, val time: EditText)

    /**
     * Volatile because scan callbacks and delayed tasks compare their captured generation against
     * it. Each new scan, connect or destroy bumps it, so older results fail the comparison.
     */
    @Volatile internal var scanGeneration = 0
    /**
     * Main-looper handler. Every background task returns to the UI through it.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Extra line shown on the connect card, set when the system scanner is unavailable or lacks
     * permission.
     */
    internal var sysScanHint = ""
    /**
     * Cached pool for all blocking work. It is shut down in `onDestroy`.
     */
    internal val pool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Assigned in `onCreate` before any page can be built. Self-test, dialogs and `fillList` read
     * it.
     */
    internal lateinit var recorder: PhoneRecorder
    /**
     * Set by `openEditor` and invoked by `onEditorSave`. Opening a second editor replaces it, so
     * only the newest editor's rows are read.
     */
    internal var dtCalc: (() -> Any?)? = null
    /**
     * Bumped by each `loadLists`. The show functions drop results whose `gen` differs.
     */
    internal var listGen = 0
    /**
     * Keyed by MAC, so repeated scan reports replace the earlier entry and keep first-seen order
     * until sorted for display.
     */
    private val found = LinkedHashMap<String, RingLink.Found>()
    /**
     * Null until page 0 is built. `refreshConnectCard` does nothing until then.
     */
    private var card: LinearLayout? = null
    private var syncMsg: TextView? = null
    private var sysCb: SystemBleScanCallback? = null
    /**
     * Previous `RingLink.isLive()` value, used to detect the off-to-on edge.
     */
    private var wasLive = false
    private lateinit var pager: SwipePager

    /**
     * Self-rescheduling 2 s loop started from `onCreate` and stopped by
     * `removeCallbacksAndMessages` in `onDestroy`.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Redraws the card, then the sync summary text.
            refreshConnectCard()
            syncMsg?.text = OfflineSync.lastSummary
            // 手环刚连上就自动同步一次离线记录
            val live = RingLink.isLive()
            // Syncs only on the false-to-true transition, so a ring that stays connected triggers
            // one sync, not one every 2 s.
            if (live && !wasLive) pool.execute { OfflineSync.syncBlocking() }
            wasLive = live
            // Reposts itself, so the interval is 2000 ms plus the time this run took.
            uiHandler.postDelayed(this, 2000)
        }
    }

    /**
     * Setup order matters: modules and the recorder must exist before the pager factory can build
     * a page that uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the saved server base and token before any page reads `Api.base` or `Api.token`.
        Api.load(this)
        RingLink.init(this)
        OfflineSync.init(this)
        WalkMonitor.init(this)
        // Needed before `page(1)` calls `fillList`, which reads `recorder.outputDir()`.
        recorder = PhoneRecorder(this)
        // Asks for mic, Bluetooth and location in one request. The outcome is not awaited here, so
        // the features check for themselves later (for example `hasPermission` in the self-test).
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        // The factory builds a page view for an index. `onSettled` passes the settled index to
        // `markStaleExcept`.
        pager = SwipePager(this).apply { setFactory { page(it) }; onSettled = { markStaleExcept(it) } }
        val tabs = LinearLayout(this)
        // Tab indices 0, 1 and 2 match the branches of `page`.
        listOf("手环", "录音", "账号").forEachIndexed { i, t ->
            tabs.addView(btn(t) { pager.slideTo(i) }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs)
            // Height 0 with weight 1 lets the pager take all space below the tabs.
            addView(pager, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        // Opens page 0 first, which also assigns `card`.
        pager.show(0)
        // The first ticker run happens right after `onCreate` returns.
        uiHandler.post(ticker)
    }

    override fun onDestroy() {
        // Bumping the generation makes any late scan result or the 12 s stop timer a no-op.
        scanGeneration++
        RingLink.stopScan()
        stopSysScan()
        // Removes the ticker and every other pending post on this handler.
        uiHandler.removeCallbacksAndMessages(null)
        // `shutdown` lets running tasks finish but accepts no new ones.
        pool.shutdown()
        super.onDestroy()
    }

    /**
     * Minutes are not wrapped at 60. Example: 3725000 ms gives "62:05". Locale.US keeps ASCII
     * digits.
     */
    internal fun mmss(ms: Long): String = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)

    /**
     * Shared text helper. Size defaults to 15sp.
     */
    private fun tv(s: String, size: Float = 15f) = TextView(this).apply { text = s; textSize = size; setTextColor(0xFF222222.toInt()) }
    /**
     * `isAllCaps = false` keeps mixed-case labels as written.
     */
    private fun btn(s: String, f: (View) -> Unit) = Button(this).apply { text = s; isAllCaps = false; setOnClickListener(f) }
    /**
     * Single-line field with initial text and hint.
     */
    private fun edit(s: String, h: String) = EditText(this).apply { setText(s); hint = h; isSingleLine = true }
    /**
     * Vertical column with fixed padding that adds the given children in order.
     */
    private fun col(vararg v: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 16); v.forEach { addView(it) }
    }
    /**
     * Clickable list row on the soft background.
     */
    private fun row(s: String, f: (View) -> Unit) = tv(s).apply {
        setPadding(16, 20, 16, 20); setBackgroundColor(Palette.PRIMARY_SOFT); setOnClickListener(f)
    }

    /**
     * Builds a new view tree on every call, so the fields set inside (`card`, `syncMsg`) always
     * point at the most recently built page 0.
     */
    private fun page(i: Int): View = ScrollView(this).apply {
        addView(when (i) {
            0 -> {
                // Container for the connect card. `refreshConnectCard` rebuilds its children.
                val c = col().apply { setBackgroundColor(Palette.SOFT) }
                // Stored before `refreshConnectCard` runs below, so the first draw targets this
                // instance.
                card = c
                val syncT = tv(OfflineSync.lastSummary).also { syncMsg = it }
                val measureT = tv("")
                val chart = VitalChart(this@UiActivity).apply { unit = "bpm" }
                // Starts the 24 h fetch at once. The chart fills in when the result is posted.
                loadChart(chart)
                col(tv("手环设置", 20f), c, btn("扫描手环") { scan() },
                    btn("同步离线记录") { syncT.text = "同步中…"; pool.execute { val s = OfflineSync.syncBlocking(); uiHandler.post { syncT.text = s } } },
                    syncT, btn("测量并上传") { measure(measureT, chart) }, measureT, tv("近 24 小时心率")).apply {
                    // Fixed 400 px chart height.
                    addView(chart, LinearLayout.LayoutParams(-1, 400))
                    addView(btn("步行自动录音") { openWalkDialog() })
                    // Draws the card right away instead of waiting up to 2 s for the ticker.
                    refreshConnectCard()
                }
            }
            1 -> {
                val list = col()
                // Lists files in the background. The list fills after the post.
                fillList(list)
                col(tv("录音", 20f), btn("开始录音") { openVoiceDialog(null, false) }, btn("语音对话") { openVoiceDialog(null, true) },
                    btn("从手环取录音") { fetchRing(list) }, btn("刷新列表") { fillList(list) }, list)
            }
            else -> {
                // An empty token is the only "not logged in" signal shown here.
                val msg = tv(if (Api.token.isEmpty()) "未登录" else "已登录")
                val base = edit(Api.base, "后端地址")
                val phone = edit("", "手机号")
                // Password variation masks the input.
                val pw = edit("", "密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
                val lists = col()
                // The list column sits inside the `RainbowBox` that `loadLists` starts and the
                // show functions stop.
                val box = RainbowBox(this@UiActivity).apply { addView(lists) }
                val t0 = tv("音频自检：未开始")
                val stat = tv("")
                val logCol = col()
                // The log column scrolls inside a fixed 600 px area added below.
                val log = ScrollView(this@UiActivity).apply { addView(logCol) }
                col(tv("账号", 20f), base, btn("保存地址") { Api.saveBase(this@UiActivity, base.text.toString().trim()); msg.text = "后端地址：${Api.base}" },
                    phone, pw, btn("登录") { login(phone.text.toString().trim(), pw.text.toString(), msg) }, msg,
                    btn("确认与待办") { loadLists(lists, box, false) }, btn("事件与会议") { loadLists(lists, box, true) }, box,
                    btn("音频自检") { selfTest(logCol, log, t0, stat) }, t0, stat).apply { addView(log, LinearLayout.LayoutParams(-1, 600)) }
            }
        })
    }

    // —— 连接卡 ——————————————————————————————
    private fun scan() {
        // Pre-increment: with scanGeneration at 3 this scan and its callbacks carry 4, and every
        // later bump strands them.
        val gen = ++scanGeneration
        // Starts each scan with an empty list and no stale hint.
        found.clear(); sysScanHint = ""
        // SDK callbacks may arrive off the main thread, so both are posted before touching views.
        RingLink.startScan({ f -> uiHandler.post { addFound(f, gen) } }, { uiHandler.post { refreshConnectCard() } })
        // Stops any previous system scan so at most one system callback is registered.
        stopSysScan()
        val sc = scanner()
        // A null scanner (adapter off or missing) leaves the SDK scan running alone.
        if (sc == null) sysScanHint = "系统蓝牙没开，只用 SDK 扫描"
        else try {
            // The callback carries `gen` and reports through `addFound`, so it is filtered like
            // SDK results.
            sysCb = SystemBleScanCallback(gen, this).also { sc.startScan(it) }
            // The system scan is limited to 12 s. The timer stops it only if no newer scan or
            // connect has started. Example: a rescan at 5 s bumps the generation, and this timer
            // then does nothing.
            uiHandler.postDelayed({ if (gen == scanGeneration) stopSysScan() }, 12_000)
        } catch (e: SecurityException) { sysScanHint = "系统扫描没有权限：${e.message}" }
        refreshConnectCard()
    }

    /**
     * Returns null instead of throwing when the service, adapter or scanner is unavailable.
     */
    private fun scanner(): BluetoothLeScanner? =
        try { (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeScanner } catch (e: Exception) { null }

    /**
     * A second call is a no-op because the callback is cleared before stopping.
     */
    private fun stopSysScan() {
        val cb = sysCb ?: return
        sysCb = null
        // Stop failures are ignored. The callback is already detached from this activity.
        try { scanner()?.stopScan(cb) } catch (e: Exception) {}
    }

    internal fun addFound(f: RingLink.Found, gen: Int) {
        // Results from an older scan are dropped.
        if (gen != scanGeneration) return
        val old = found[f.mac]
        // A report without a name keeps the name from an earlier report of the same MAC. A named
        // report replaces the whole entry, including RSSI.
        found[f.mac] = if (f.name.isBlank() && old != null) f.copy(name = old.name) else f
        refreshConnectCard()
    }

    internal fun refreshConnectCard() {
        // Before page 0 exists there is nothing to draw into.
        val c = card ?: return
        // The card is rebuilt from scratch on every refresh, several times a second during a scan.
        c.removeAllViews()
        // Status priority: live, then connecting, then not connected with the last error when
        // there is one.
        c.addView(tv(when {
            RingLink.isLive() -> "已连接 ${RingLink.deviceName}（${RingLink.address}）· 电量 ${RingLink.battery}% · 固件 ${RingLink.firmware}"
            RingLink.connecting -> "正在连接 ${RingLink.address}…"
            else -> "未连接" + (if (RingLink.lastError.isNotEmpty()) "：${RingLink.lastError}" else "")
        }))
        // The preferred ring line is shown only when a MAC is bound.
        if (RingLink.boundMac().isNotEmpty()) c.addView(tv("首选手环 ${RingLink.boundName()}（${RingLink.boundMac()}）", 13f))
        if (sysScanHint.isNotEmpty()) c.addView(tv(sysScanHint, 13f).apply { setTextColor(Palette.MUTED) })
        // Sorted with `ConnectCardRssiComparator` wrapping `ConnectCardNameComparator` on each
        // redraw. The map keeps insertion order.
        for (f in found.values.sortedWith(ConnectCardRssiComparator(ConnectCardNameComparator()))) {
            // Tapping a row connects to that MAC. Blank names get a placeholder label.
            c.addView(row("${f.name.ifBlank { "（无名）" }}  ${f.mac}  ${f.rssi} dBm") { connect(f) })
        }
    }

    private fun connect(f: RingLink.Found) {
        // The bump discards scan reports still in flight so the list stays empty after connecting.
        scanGeneration++
        RingLink.stopScan(); stopSysScan(); found.clear()
        RingLink.connect(f.mac)
        // Saves the choice as preferred, so the card's "首选手环" line appears.
        RingLink.bindAsPreferred(f.mac, f.name)
        // 登记进账号，离线同步靠它找设备 id
        pool.execute { runCatching { Api.deviceBind(f.mac, f.name) } }
        refreshConnectCard()
    }

    // —— 测量 / 图表 ——————————————————————————
    private fun measure(out: TextView, chart: VitalChart) {
        // Placeholder text while the measurement blocks on the pool.
        out.text = "测量中…"
        pool.execute {
            val msg = try {
                // `measureAll` blocks. Its progress strings are posted to the same text view.
                val v = RingLink.measureAll { s -> uiHandler.post { out.text = s } }
                // Resolves the server device id from the current address and name. An empty id
                // disables every upload below.
                val dev = OfflineSync.deviceIdFor(RingLink.address, RingLink.deviceName)
                var n = 0
                for ((type, value, unit) in listOf(Triple("HEART_RATE", v.hr.toDouble(), "bpm"), Triple("SPO2", v.spo2.toDouble(), "%"),
                        Triple("TEMP", v.temp.toDouble(), "C"), Triple("STRESS", v.stress.toDouble(), "score"), Triple("HRV", v.hrv.toDouble(), "ms"))) {
                    // Only positive readings are uploaded, and only with a device id. Example: hr
                    // 72, spo2 0 uploads heart rate only and reports 1 item.
                    if (value > 0 && dev.isNotEmpty()) { Api.healthMetric(dev, type, value, unit); n++ }
                }
                // Prefers per-metric reasons, shown as "key：value". If there are none, it falls
                // back to the `misses` list.
                val why = v.reasons.entries.map { "${it.key}：${it.value}" }.ifEmpty { v.misses }
                "心率 ${v.hr} · 血氧 ${v.spo2} · 体温 ${v.temp} · 压力 ${v.stress} · HRV ${v.hrv} · 已上传 $n 项" +
                    (if (why.isNotEmpty()) "（${why.joinToString("、")}）" else "")
            } catch (e: Exception) { "测量失败：${e.message}" }
            // The chart reloads after each measurement so a new point can appear.
            uiHandler.post { out.text = msg; loadChart(chart) }
        }
    }

    private fun loadChart(chart: VitalChart) {
        // The window is the last 24 h (86_400_000 ms), measured at call time.
        val to = System.currentTimeMillis()
        val from = to - 86_400_000L
        pool.execute {
            val pts = try {
                // Asks the server for heart-rate points in the window as UTC ISO strings.
                val a = Api.healthMetrics("HEART_RATE", VitalChart.isoUtc(from), VitalChart.isoUtc(to))
                (0 until a.size()).map { a.obj(it) }.map { VitalChart.Pt(VitalChart.parseIso(it.optString("measured_at")), it.optDouble("value").toFloat()) }
            } catch (e: Exception) { emptyList() }
            // The window and points are set together on the main thread before `invalidate`.
            uiHandler.post { chart.winFrom = from; chart.winTo = to; chart.pts = pts; chart.invalidate() }
        }
    }

    // —— 账号 / 列表 / 编辑 ——————————————————————
    private fun login(phone: String, pw: String, msg: TextView) {
        // Empty fields are rejected before any request.
        if (phone.isEmpty() || pw.isEmpty()) { msg.text = "请填手机号和密码"; return }
        msg.text = "登录中…"
        pool.execute {
            val s = try {
                // Blocking login call on the pool.
                val d = Api.login(phone, pw, this)
                // `optString` returns an empty string for a missing key, so a reply without tokens
                // leaves the app logged out in effect.
                Api.token = d.optString("access_token"); Api.refreshToken = d.optString("refresh_token")
                // Persists the tokens for the next `Api.load`.
                Api.save(this)
                "已登录 $phone"
            } catch (e: Exception) { "登录失败：${e.message}" }
            uiHandler.post { msg.text = s }
        }
    }

    private fun loadLists(ui: LinearLayout, box: RainbowBox, events: Boolean) {
        // The new generation makes any earlier, slower load discard itself when it finally posts.
        val gen = ++listGen
        // Clears the old lists and shows a loading line right away.
        box.start(); ui.removeAllViews(); ui.addView(tv("加载中…"))
        pool.execute {
            // Both fetches run here on the pool. A failure in either one turns `show` into an
            // error-printing lambda with the same generation check.
            val show: () -> Any? = try {
                // Events are fetched with a null argument, followed by meetings.
                if (events) ShowEventsAndMeetingsFunction(this, gen, ui, box, Api.events(null), Api.meetings())
                else ShowConfirmationsAndTodosFunction(this, gen, ui, box, Api.confirmations(), Api.todos())
            } catch (e: Exception) {
                { if (gen == listGen) { box.stop(); ui.removeAllViews(); ui.addView(tv("加载失败：${e.message}")) } }
            }
            // Whichever lambda was chosen runs on the main thread.
            uiHandler.post { show() }
        }
    }

    private fun listInto(ui: LinearLayout, head: String, arr: Api.JSONArrayCompat?, open: ((JSONObject) -> Unit)? = null) {
        // A null array counts as 0, so the header still shows "(0)".
        val n = arr?.size() ?: 0
        ui.addView(tv("$head（$n）", 17f))
        for (i in 0 until n) {
            // `!!` cannot fail here: n > 0 only when `arr` is non-null.
            val o = arr!!.obj(i)
            // Uses the title, or the id when the title is empty. Rows without an `open` handler do
            // nothing on tap.
            ui.addView(row(o.optString("title").ifEmpty { o.optString("id") }) { open?.invoke(o) })
        }
    }

    private fun openEditor(item: JSONObject) {
        // Non-lenient parsing rejects out-of-range fields such as month 13 or hour 25 instead of
        // rolling them over.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { isLenient = false }
        fun dtRow(name: String, key: String): Pair<DtRow, LinearLayout> {
            // `parseIso` of an empty or missing field is expected to give ≤ 0, which leaves both
            // boxes blank.
            val at = VitalChart.parseIso(item.optString(key))
            // Splits "yyyy-MM-dd HH:mm" at the single space into day and time.
            val s = if (at > 0) fmt.format(Date(at)).split(" ") else listOf("", "")
            val r = DtRow(edit(s[0], "yyyy-MM-dd"), edit(s[1], "HH:mm"))
            // Day and time fields share the row width equally after the label.
            return r to LinearLayout(this).apply {
                addView(tv(name)); addView(r.day, LinearLayout.LayoutParams(0, -2, 1f)); addView(r.time, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
        val (r0, v0) = dtRow("开始", "start_at")
        val (r1, v1) = dtRow("结束", "end_at")
        val titleEdit = edit(item.optString("title"), "标题")
        val dt = tv("")
        // Shows the version that `onEditorSave` will send for the conditional update.
        val label = tv("版本 ${item.optInt("version")}")
        // Collects names of fields edited outside the time rows. Only "title" is added here.
        val changedKeys = ArrayList<String>()
        val p = col(titleEdit, v0, v1, dt, label)
        // On blur, the listener writes a changed title into `item` itself and records "title" in
        // `changedKeys`.
        titleEdit.onFocusChangeListener = EditorTitleFocusListener(null, false, this, titleEdit, p, changedKeys, item)
        // Arguments are positional: the end row comes before the start row, and the nulls fill
        // slots `editorTimes` ignores. The result is stored in `dtCalc` so the save path can
        // recompute times from the current text.
        dtCalc = EditorTimesFunction(r1, null, r0, null, null, null, null, r0.day, r1.day, v0, v1, this, r0.time, r1.time, fmt, null)
        p.addView(Button(this).apply {
            text = "保存"
            // The save listener gets the same rows, formatter, title field, item and `changedKeys`
            // as the focus listener and `dtCalc`.
            setOnClickListener(EditorSaveClickListener(r0, r1, false, this@UiActivity, r0.day, fmt, titleEdit, r0.time, null, null, null, r1.time, dt, item, r1.day, changedKeys, label))
        })
        // Plain dialog. Closing it drops the editor. `dtCalc` keeps pointing at these rows until
        // the next editor opens.
        Dialog(this).apply { setContentView(p); show() }
    }

    // —— 录音列表 ——————————————————————————————
    private fun fillList(list: LinearLayout) {
        pool.execute {
            // May be null when external storage is unavailable. The loop below then sees no ring
            // files.
            val ringDir = getExternalFilesDir("ring")
            // `Mp3Kit.sweep` runs over the ring folder before it is listed.
            ringDir?.let { Mp3Kit.sweep(it) }
            val rows = ArrayList<VoiceListRecRow>()
            // Phone recordings are listed first, then ring recordings. Either directory may be
            // null.
            for ((dir, src) in listOf(recorder.outputDir() to "手机", ringDir to "手环")) {
                for (f in dir?.listFiles() ?: emptyArray()) {
                    // Subdirectories are skipped.
                    if (!f.isFile) continue
                    // Ring files use the connected device name or a generic label. Phone files use
                    // the device model.
                    val dev = if (src == "手环") RingLink.deviceName.ifEmpty { "手环" } else Build.MODEL
                    // Size uses integer division. Example: 1536 bytes shows "1 KB", and under 1024
                    // bytes shows "0 KB".
                    rows += VoiceListRecRow(f.name, src, dev, "录音", f.lastModified(), "${f.length() / 1024} KB") { openVoiceDialog(f, false) }
                }
            }
            // The list is rebuilt on the main thread only after the whole scan completes.
            uiHandler.post {
                list.removeAllViews()
                if (rows.isEmpty()) list.addView(tv("还没有录音"))
                // Order comes from `RecRowTimeComparator`. Each row opens the file in the voice
                // dialog.
                for (r in rows.sortedWith(RecRowTimeComparator())) {
                    list.addView(row("${r.name}\n${r.src} · ${r.dev} · ${r.scene} · ${r.sub}") { r.onClick() })
                }
            }
        }
    }

    private fun fetchRing(list: LinearLayout) {
        // The status line is inserted at the top while the fetch blocks.
        list.addView(tv("正在从手环取录音…"), 0)
        pool.execute {
            // Blocks until the ring stops and hands over a file, or returns null.
            val f = RingLink.stopAndFetch()
            // The converted file is not used directly. `fillList` picks it up from the folder.
            f?.let { Mp3Kit.toMp3(it) }
            uiHandler.post {
                // `fillList` is itself asynchronous, so its clear-and-redraw happens after this
                // post.
                fillList(list)
                if (f == null) list.addView(tv("没取到：${RingLink.lastError}"), 0)
            }
        }
    }

    /** 上传 → 提交转写 → 轮询 → 取全文；返回 (转写任务 id, 文本) */
    internal fun transcribe(f: File, scene: String, dev: String): Pair<String, String> {
        // A fresh UUID per call makes every call a new registration, even for the same file. The
        // MIME type follows the extension: `.mp3` is audio/mpeg and anything else is audio/wav.
        val reg = Api.audioRegister(JSONObject().put("file_name", f.name).put("size_bytes", f.length())
            .put("mime_type", if (f.name.endsWith(".mp3")) "audio/mpeg" else "audio/wav")
            .put("scene", scene).put("device", dev).put("idempotency_key", UUID.randomUUID().toString()))
        // Server id from `id`, or from `audio_file_id` when `id` is empty.
        val id = reg.optString("id").ifEmpty { reg.optString("audio_file_id") }
        val url = reg.optString("upload_url")
        // A relative upload URL is resolved against `Api.base`, as in the TTS path.
        val code = Api.putBytes(if (url.startsWith("http")) url else Api.base + url, f)
        // Any status outside 200..299 aborts before the id is recorded.
        if (code !in 200..299) throw IOException("上传失败（HTTP $code）")
        // Recorded only after a successful upload, so playback can later find segments and sync
        // positions.
        audioIds[f.path] = id
        val tid = Api.asrSubmit(id, "CLOUD").optString("id")
        // At most 60 polls with 500 ms sleeps, so roughly 30 s plus request time before the
        // timeout. The `return` inside is non-local because `repeat` is inline.
        repeat(60) {
            // States other than SUCCEEDED, FAILED and DEAD keep polling.
            when (val st = Api.asrTask(tid).optString("state")) {
                "SUCCEEDED" -> return tid to Api.transcript(tid).optString("text")
                "FAILED", "DEAD" -> throw IOException("转写失败（$st）")
            }
            // Sleeps the calling thread, so this function must only run off the main thread.
            Thread.sleep(500)
        }
        throw IOException("转写超时")
    }

    // —— 录音 / 对话 / 回放对话框 ————————————————————
    internal fun openVoiceDialog(file: File?, chat: Boolean) {
        // One dialog per call, covering new recording, chat and playback of an existing file.
        val dlg = Dialog(this)
        // Not cancelable: back and outside taps do nothing, so the close button is the way out and
        // it runs the cleanup.
        dlg.setCancelable(false)
        // The scene string goes to `transcribe` when the recording is uploaded.
        val scene = if (chat) "CHAT" else "MEMO"
        // Mode is one of "VIEW", "REC" or "PLAY". Button states and the progress bar read it.
        val mode = oref("VIEW")
        val clock = tv("00:00", 32f)
        val status = tv(if (file == null) "准备录音" else "查看中").apply { setTextColor(Palette.MUTED) }
        val tLeft = tv("")
        val tRight = tv("")
        val hint = tv(file?.name ?: "")
        val countPill = tv("0 段")
        val barFill = View(this).apply { setBackgroundColor(Palette.PRIMARY) }
        // The fill starts at width 0 and a fixed 12 px height. `openVoiceDialogUpdateBar` widens
        // it.
        val barWrap = FrameLayout(this).apply { setBackgroundColor(Palette.LINE); addView(barFill, FrameLayout.LayoutParams(0, 12)) }
        val textCol = col()
        val scroller = ScrollView(this).apply { addView(textCol) }
        // These boxes exist once per dialog and are shared by every listener, runnable and
        // function built below, so a write from one is seen by all.
        val secs = iref(); val total = iref(); val rtSeq = iref(); val segs = iref()
        val rtErr = oref(""); val curDev = oref(""); val rtLast = lref(); val fileRef = oref(file)
        val aiSpeaking = bref(); val speakStartAt = lref(); val echoPeak = iref(); val loudTicks = iref()
        // -1 marks that no utterance has started. `startRecording` resets it to -1.
        val uttStart = lref(-1L); val aiStopAt = lref(); val lastVoiceAt = lref()
        val pendingSay = oref(""); val nowSaying = oref(""); val lastAsked = oref(""); val lastAskAt = lref()
        val ttsPlayer = Ref.ObjectRef<MediaPlayer>(); val tts = Ref.ObjectRef<TextToSpeech>(); val ttsReady = bref()
        val chatTids = ArrayList<String>(); val aiReplyTo = Ref.ObjectRef<((String) -> Unit)?>()
        // One single-thread queue per dialog keeps realtime slices in order. It is shut down on
        // dismiss.
        val rtQueue = Executors.newSingleThreadExecutor()
        val player = Ref.ObjectRef<MediaPlayer?>(); val dlgRef = oref(dlg)
        val buttons = LinearLayout(this)
        // Enables buttons by tag: "start" is off while recording, "stop" is on only while
        // recording, "play" is off while playing, and any other tag is always on.
        val refresh = oref<() -> Unit> {
            for (i in 0 until buttons.childCount) buttons.getChildAt(i).let { b ->
                b.isEnabled = when (b.tag) { "start" -> mode.element != "REC"; "stop" -> mode.element == "REC"; "play" -> mode.element != "PLAY"; else -> true }
            }
        }
        // Adds a tagged button with equal share of the row width.
        fun add(tag: String, text: String, l: View.OnClickListener) =
            buttons.addView(Button(this).apply { this.tag = tag; this.text = text; setOnClickListener(l) }, LinearLayout.LayoutParams(0, -2, 1f))
        if (file == null) {
            // Several slots get fresh boxes (`iref()`, `oref("")`) that nothing else here holds.
            val aiReply = AiReplyFunction(tts, this, ttsReady, nowSaying, pendingSay, iref(), ttsPlayer, aiSpeaking, speakStartAt, echoPeak,
                loudTicks, aiStopAt, chat, oref(""), lastVoiceAt, oref(""))
            // Only chat mode installs the reply callback. Without it, replies in
            // `openVoiceDialogAskWithUtterance` go to `pendingSay`.
            if (chat) aiReplyTo.element = { s -> uiHandler.post { aiReply(s) } }
            // Holds every shared box so the recording pipeline reads the live values when the
            // start button runs it.
            val start = StartRecordingFunction(mode, this, fileRef, rtErr, secs, total, rtSeq, curDev, textCol, clock, tLeft, tRight, hint, player,
                status, recorder, scene, rtLast, segs, refresh, chat, dlgRef, uiHandler, countPill, barWrap, barFill, aiSpeaking, speakStartAt,
                echoPeak, loudTicks, uttStart, aiStopAt, lastVoiceAt, pendingSay, ttsPlayer, tts, nowSaying, lastAsked, lastAskAt, chatTids,
                aiReplyTo, scroller, ttsReady, rtQueue)
            // The device name passed as `value` becomes `curDev` and then the `dev` sent with
            // uploads.
            add("start", "开始", View.OnClickListener { start("手机") })
            // Gets the same boxes as the start function, so stopping sees the file and counters
            // that starting set.
            add("stop", "停止", StopRecordingClickListener(mode, aiSpeaking, ttsReady, status, ttsPlayer, tts, recorder, clock, tLeft, tRight, hint, fileRef,
                this, scene, secs, total, refresh, rtSeq, curDev, uiHandler, barWrap, barFill, textCol, segs, scroller, countPill, pendingSay, iref(), rtErr))
        } else {
            // Only WAV files get a length up front. An MP3 keeps total 0 until playback sets it
            // from the player.
            if (file.name.endsWith(".wav")) total.element = recorder.fileSeconds(file)
            tLeft.text = "已录 ${mmss(total.element * 1000L)}"
            // The fresh boxes in this call are held only by the play listener.
            add("play", "播放", PlayClickListener(bref(), file, player, this, secs, total, status, tRight, clock, mode, refresh, barWrap, barFill,
                oref(""), iref(), oref(""), tLeft, hint, oref(""), uiHandler))
            add("pause", "停播", PauseClickListener(this, aiSpeaking, segs, player, fileRef, textCol, dlgRef, status, mode, refresh, ttsPlayer,
                secs, total, clock, tLeft, tRight, tts, barWrap, barFill, hint, countPill, pendingSay, uiHandler))
            // Each call appends one "[time] text" segment and updates the hint and the bar.
            val addSegment = AddSegmentFunction(textCol, this, segs, countPill, hint, tRight, "转写", status, secs, scroller, mode, total, barWrap, barFill)
            pool.execute {
                // No id means the file was never uploaded in this process.
                val id = audioIds[file.path]
                // A network failure also yields null, so it shows the same "not uploaded" hint.
                val items = try { id?.let { Api.audioSegments(it) } } catch (e: Exception) { null }
                uiHandler.post {
                    if (items == null) hint.text = "${file.name}：没有上传过，暂无转写"
                    else for (i in 0 until items.size()) { val o = items.obj(i); addSegment(mmss(o.optLong("start_ms")) to o.optString("text")) }
                }
            }
        }
        // Added in both branches, so it is always the last button.
        add("close", "关闭", CloseClickListener(this, aiSpeaking, segs, player, fileRef, dlgRef, textCol, status, mode, refresh, ttsPlayer,
            secs, total, clock, tLeft, tRight, tts, barWrap, barFill, hint, countPill, pendingSay, uiHandler))
        // Dismiss is the one cleanup point for the realtime queue and the local TTS engine,
        // whichever button closed the dialog.
        dlg.setOnDismissListener { rtQueue.shutdown(); tts.element?.shutdown() }
        dlg.setContentView(col(status, clock, LinearLayout(this).apply {
            addView(tLeft, LinearLayout.LayoutParams(0, -2, 1f)); addView(tRight); addView(countPill)
        }, barWrap, hint, buttons).apply { addView(scroller, LinearLayout.LayoutParams(-1, 600)) })
        // Shown before the refresh so the buttons exist on screen when their state is set.
        dlg.show()
        // Sets the initial enabled states for mode "VIEW".
        refresh.element()
        // For a new recording, child 0 is the "start" button, so recording begins as soon as the
        // dialog opens.
        if (file == null) buttons.getChildAt(0).performClick()
    }

    // —— 步行自动录音 ——————————————————————————
    private fun openWalkDialog() {
        val dlg = Dialog(this)
        val st = tv("")
        val cmd = tv("最近指令：无")
        val diag = tv("")
        val ui = col()
        // Rebuilt text from a WalkMonitor snapshot and the ring state. `WalkRefreshRunnable` calls
        // it repeatedly.
        val refresh = oref<() -> Unit> {
            val s = WalkMonitor.snap()
            st.text = "${if (WalkMonitor.running) "监听中" else "未监听"} · ${s.state} · 电平 ${WalkMonitor.level} · " +
                "${if (WalkMonitor.hasVoiceprint) "有声纹" else "无声纹"}${if (WalkMonitor.lastUser) " · 是你" else ""} · ${WalkMonitor.note}"
            diag.text = if (RingLink.isLive()) "手环 ${RingLink.deviceName}${if (RingLink.recording) " 录音中" else ""}" else "手环未连接（录不了）"
        }
        // Positional arguments with several null and fresh-box slots. `ui` receives the log lines
        // that walk commands write.
        val walkCommand = WalkCommandFunction(this, bref(), oref(""), cmd, refresh, getExternalFilesDir("ring"), iref(), diag, null, null, ui, iref(), null)
        // Replaces any earlier handler, so only the most recently opened walk dialog receives
        // commands.
        WalkMonitor.onCommand = { walkCommand(it) }
        dlg.setContentView(ScrollView(this).apply {
            addView(col(tv("步行自动录音", 20f), st, cmd, diag,
                btn("开始监听") { if (!WalkMonitor.start()) st.text = "开不了麦克风（权限？）" },
                btn("停止监听") { WalkMonitor.stop() },
                btn("录声纹（说 3 秒）") { WalkMonitor.enroll(3) { _, m -> uiHandler.post { cmd.text = m } } },
                btn("清除声纹") { WalkMonitor.clearVoiceprint() },
                btn("手动开录") { WalkMonitor.manualStart() }, btn("手动停录") { WalkMonitor.manualStop() },
                btn("关闭") { WalkMonitor.stop(); dlg.dismiss() }, ui))
        })
        dlg.show()
        // Starts the refresh loop, tied to this dialog instance.
        uiHandler.post(WalkRefreshRunnable(dlg, refresh, uiHandler))
    }

    // —— 音频自检 ——————————————————————————————
    private fun selfTest(ui: LinearLayout, log: ScrollView, t0: TextView, stat: TextView) {
        // Refuses to run while the recorder is busy, so it never interrupts a real recording.
        if (recorder.isRecording) return
        // Clears the previous self-test log.
        ui.removeAllViews()
        // `stat` fills the status, output and frame text slots, so they all write into one view.
        // Fresh counters restart line numbering and pass/fail totals on each run.
        uiHandler.post(SelfTestStartRunnable(null, this, stat, bref(), null, "音频自检", iref(), stat, stat, stat, null, null,
            ui, iref(), log, t0, null, iref(), null, null))
    }

    companion object {
        /**
         * Appends a numbered log line and scrolls the log to the end.
         */
        private fun logLine(ui: LinearLayout?, lineCount: Ref.IntRef?, log: ScrollView?, s: String) {
            // Without a target column nothing is logged, and the counter is left unchanged.
            ui ?: return
            val n = lineCount?.let { ++it.element } ?: 0
            ui.addView(TextView(ui.context).apply {
                // Lines starting with "FAIL" are coloured differently from all others.
                text = "$n. $s"; setTextColor(if (s.startsWith("FAIL")) 0xFFC62828.toInt() else 0xFF222222.toInt())
            })
            // Posted for the same reason as in `appendLine`: the new row must be laid out first.
            log?.post { log.fullScroll(View.FOCUS_DOWN) }
        }

        private fun check(ok: Boolean, s: String, ui: LinearLayout?, lineCount: Ref.IntRef?, log: ScrollView?, pass: Ref.IntRef?, fail: Ref.IntRef?) {
            // Logs the result with a PASS or FAIL prefix, then bumps the matching counter. A null
            // counter just skips the count.
            logLine(ui, lineCount, log, (if (ok) "PASS " else "FAIL ") + s)
            (if (ok) pass else fail)?.let { it.element++ }
        }

        /** 播放：接着上次位置放，每 300ms 由 VoiceDialogPlayRunnable 刷新 */
        fun onPlayClick(booleanRef0: Ref.BooleanRef, file: File, playerRef: Ref.ObjectRef<*>, activity: UiActivity, secs: Ref.IntRef,
                        total: Ref.IntRef, status: TextView, tRight: TextView, clock: TextView, modeRef: Ref.ObjectRef<*>,
                        refreshRef: Ref.ObjectRef<*>, barWrap: FrameLayout, barFill: View, objectRef13: Ref.ObjectRef<*>, intRef14: Ref.IntRef,
                        objectRef15: Ref.ObjectRef<*>, tLeft: TextView, hint: TextView, objectRef18: Ref.ObjectRef<*>, handler: Handler,
                        view: View) {
            // The boxes arrive untyped. This cast matches the `MediaPlayer?` box created in
            // `openVoiceDialog`.
            val player = playerRef as Ref.ObjectRef<MediaPlayer?>
            // Pressing play again while playing does nothing. A stopped player is released before
            // a new one is built.
            player.element?.let { if (it.isPlaying) return; it.release() }
            player.element = null
            val m = MediaPlayer()
            // Failure to open the file releases the new player and reports it, leaving mode and
            // buttons unchanged.
            try { m.setDataSource(file.path); m.prepare() } catch (e: Exception) { m.release(); hint.text = "放不了：${e.message}"; return }
            val pos = positions[file.path] ?: 0L
            // Resumes only when the saved position is at least 1 ms and more than 500 ms before
            // the end. Example: duration 60000 with saved 30000 seeks, while saved 59800 starts
            // from 0.
            if (pos in 1 until m.duration - 500L) m.seekTo(pos.toInt())
            m.start()
            player.element = m
            val mode = modeRef as Ref.ObjectRef<String>
            // `total` is in whole seconds. Example: 61500 ms gives 61.
            mode.element = "PLAY"; total.element = m.duration / 1000
            status.text = "播放中"; status.setTextColor(Palette.PRIMARY)
            val refresh = refreshRef as Ref.ObjectRef<() -> Unit>
            // Disables play now that mode is "PLAY".
            refresh.element()
            // Starts the periodic playback updater with the same shared boxes and a fresh long box
            // of its own.
            handler.post(VoiceDialogPlayRunnable(player, file, secs, total, mode, status, tRight, refresh, clock, activity,
                tLeft, lref(), handler, barWrap, barFill))
        }

        private fun stopPlayback(player: Ref.ObjectRef<*>, fileRef: Ref.ObjectRef<*>, mode: Ref.ObjectRef<*>, status: TextView, tRight: TextView) {
            // With no player there is nothing to stop, and mode is left as it is.
            val m = player.element as MediaPlayer? ?: return
            (player as Ref.ObjectRef<MediaPlayer?>).element = null
            // The position is saved and force-synced before `stop()`, while `currentPosition` is
            // still valid. Any exception is swallowed together.
            try { (fileRef.element as File?)?.let { openVoiceDialogSavePos(it, m.currentPosition.toLong(), true) }; m.stop() } catch (e: Exception) {}
            // Release runs even when stop failed.
            m.release()
            (mode as Ref.ObjectRef<String>).element = "VIEW"
            status.text = "查看中"; status.setTextColor(Palette.MUTED); tRight.text = ""
        }

        /** 停播：记住位置（同步服务端），回到查看 */
        fun onPauseClick(activity: UiActivity, aiSpeaking: Ref.BooleanRef, segs: Ref.IntRef, player: Ref.ObjectRef<*>,
                         fileRef: Ref.ObjectRef<*>, textCol: LinearLayout, dlgRef: Ref.ObjectRef<*>, status: TextView,
                         mode: Ref.ObjectRef<*>, refresh: Ref.ObjectRef<*>, ttsPlayer: Ref.ObjectRef<*>, secs: Ref.IntRef,
                         total: Ref.IntRef, clock: TextView, tLeft: TextView, tRight: TextView, tts: Ref.ObjectRef<*>,
                         barWrap: FrameLayout, barFill: View, hint: TextView, countPill: TextView, pendingSay: Ref.ObjectRef<*>,
                         handler: Handler, view: View) {
            // Saves and syncs the position, then switches to view mode.
            stopPlayback(player, fileRef, mode, status, tRight)
            (refresh.element as () -> Unit)()
            // Redraws the bar for view mode using the current secs and total.
            openVoiceDialogUpdateBar(mode as Ref.ObjectRef<String>, secs, total, barWrap, barFill)
        }

        /** 关闭：停播、停录、停 AI 播报，关对话框 */
        fun onCloseClick(activity: UiActivity, aiSpeaking: Ref.BooleanRef, segs: Ref.IntRef, player: Ref.ObjectRef<*>,
                         fileRef: Ref.ObjectRef<*>, dlgRef: Ref.ObjectRef<*>, textCol: LinearLayout, status: TextView,
                         modeRef: Ref.ObjectRef<*>, refresh: Ref.ObjectRef<*>, ttsPlayer: Ref.ObjectRef<*>, secs: Ref.IntRef,
                         total: Ref.IntRef, clock: TextView, tLeft: TextView, tRight: TextView, tts: Ref.ObjectRef<*>,
                         barWrap: FrameLayout, barFill: View, hint: TextView, countPill: TextView, pendingSay: Ref.ObjectRef<*>,
                         handler: Handler, view: View) {
            // Stops playback first, which also saves its position.
            stopPlayback(player, fileRef, modeRef, status, tRight)
            val mode = modeRef as Ref.ObjectRef<String>
            // An active recording is stopped. The returned file is not transcribed on this path.
            if (mode.element == "REC") { mode.element = "VIEW"; activity.recorder.stop() }
            (ttsPlayer.element as MediaPlayer?)?.let { runCatching { it.stop(); it.release() } }
            (tts.element as TextToSpeech?)?.stop()
            // AI playback and local TTS are stopped, and the speaking flag is cleared.
            aiSpeaking.element = false
            (dlgRef.element as Dialog).dismiss()
        }

        /** 停录：收尾成文件 → 转 MP3 → 上传转写，全文追加到正文 */
        fun onStopRecordingClick(modeRef: Ref.ObjectRef<*>, aiSpeaking: Ref.BooleanRef, ttsReady: Ref.BooleanRef, status: TextView,
                                 ttsPlayer: Ref.ObjectRef<*>, tts: Ref.ObjectRef<*>, recorder: PhoneRecorder, clock: TextView, tLeft: TextView,
                                 tRight: TextView, hint: TextView, fileRef: Ref.ObjectRef<*>, activity: UiActivity, scene: String,
                                 secs: Ref.IntRef, total: Ref.IntRef, refresh: Ref.ObjectRef<*>, rtSeq: Ref.IntRef, curDev: Ref.ObjectRef<*>,
                                 handler: Handler, barWrap: FrameLayout, barFill: View, textCol: LinearLayout, segs: Ref.IntRef,
                                 scroller: ScrollView, countPill: TextView, pendingSay: Ref.ObjectRef<*>, intRef27: Ref.IntRef,
                                 rtErr: Ref.ObjectRef<*>, view: View) {
            // Boxes arrive untyped and are cast to the element types `openVoiceDialog` created.
            val mode = modeRef as Ref.ObjectRef<String>
            // Acts only while recording, so repeated taps are harmless.
            if (mode.element != "REC") return
            // Mode leaves "REC" before the recorder is stopped.
            mode.element = "VIEW"
            (ttsPlayer.element as MediaPlayer?)?.let { runCatching { it.stop(); it.release() } }
            (ttsPlayer as Ref.ObjectRef<MediaPlayer?>).element = null
            (tts.element as TextToSpeech?)?.stop()
            aiSpeaking.element = false
            // A null result means no file was kept; the hint below reports it as too short.
            val f = recorder.stop()
            // The recorded length becomes both position and total, so the bar shows full.
            secs.element = f?.let { recorder.fileSeconds(it) } ?: 0
            total.element = secs.element
            status.text = "查看中"; status.setTextColor(Palette.MUTED); tRight.text = ""
            (refresh.element as () -> Unit)()
            openVoiceDialogUpdateBar(mode, secs, total, barWrap, barFill)
            // Nothing is uploaded without a file.
            if (f == null) { hint.text = "太短了，没有保存"; return }
            hint.text = "已存 ${f.name}，上传转写中…"
            // The device name from `startRecording`, or empty if none was stored.
            val dev = curDev.element as String? ?: ""
            activity.pool.execute {
                val msg = try {
                    // Prefers the MP3, and falls back to the WAV when conversion returns null.
                    val out = Mp3Kit.toMp3(f) ?: f
                    (fileRef as Ref.ObjectRef<File?>).element = out
                    // Blocks up to about 30 s. Only the text is used.
                    val text = activity.transcribe(out, scene, dev).second
                    activity.uiHandler.post { if (text.isNotBlank()) appendLine(textCol, segs, scroller, countPill, "全文：$text") }
                    "已上传 ${out.name}"
                } catch (e: Exception) { "上传失败：${e.message}" }
                // Upload success or failure is reported once, after transcription.
                activity.uiHandler.post { hint.text = msg }
            }
        }

        /** 开录：PhoneRecorder 起录，投递 500ms 主定时 VoiceTickRunnable；value 是音源设备名 */
        fun startRecording(modeRef: Ref.ObjectRef<*>, activity: UiActivity, fileRef: Ref.ObjectRef<*>, rtErrRef: Ref.ObjectRef<*>,
                           secs: Ref.IntRef, total: Ref.IntRef, rtSeq: Ref.IntRef, curDevRef: Ref.ObjectRef<*>, textCol: LinearLayout,
                           clock: TextView, tLeft: TextView, tRight: TextView, hint: TextView, player: Ref.ObjectRef<*>,
                           status: TextView, recorder: PhoneRecorder, scene: String, rtLast: Ref.LongRef, segs: Ref.IntRef,
                           refresh: Ref.ObjectRef<*>, chatMode: Boolean, dlgRef: Ref.ObjectRef<*>, handler: Handler, countPill: TextView,
                           barWrap: FrameLayout, barFill: View, aiSpeaking: Ref.BooleanRef, speakStartAt: Ref.LongRef, echoPeak: Ref.IntRef,
                           loudTicks: Ref.IntRef, uttStart: Ref.LongRef, aiStopAt: Ref.LongRef, lastVoiceAt: Ref.LongRef, pendingSay: Ref.ObjectRef<*>,
                           ttsPlayer: Ref.ObjectRef<*>, tts: Ref.ObjectRef<*>, nowSaying: Ref.ObjectRef<*>, lastAsked: Ref.ObjectRef<*>,
                           lastAskAt: Ref.LongRef, chatTids: ArrayList<*>, aiReplyTo: Ref.ObjectRef<*>, scroller: ScrollView,
                           ttsReady: Ref.BooleanRef, rtQueue: ExecutorService, value: String): Any {
            // Casts match the boxes from `openVoiceDialog`.
            val mode = modeRef as Ref.ObjectRef<String>
            // Starting twice is ignored. Returning Unit satisfies the non-null `Any` contract of
            // `StartRecordingFunction`.
            if (mode.element == "REC") return Unit
            // A failed start leaves the mode at "VIEW" and shows why.
            val f = try { recorder.start() } catch (e: Exception) { hint.text = "录不了：${e.message}"; return Unit }
            (fileRef as Ref.ObjectRef<File?>).element = f
            val rtErr = rtErrRef as Ref.ObjectRef<String>
            val curDev = curDevRef as Ref.ObjectRef<String>
            // `value` is the source device name. It is reused by realtime slices and the final
            // upload.
            mode.element = "REC"; rtErr.element = ""; curDev.element = value
            // All counters restart for the new recording, and `segs` starts at 0 to match the
            // cleared column.
            secs.element = 0; total.element = 0; rtSeq.element = 0; segs.element = 0
            // The realtime offset restarts at byte 0, and -1 marks no utterance in progress.
            rtLast.element = 0; uttStart.element = -1L
            textCol.removeAllViews(); countPill.text = "0 段"; tRight.text = ""
            // Chat mode tells the user to pause after speaking.
            status.text = if (chatMode) "对话中（说完停顿一下）" else "录音中"; status.setTextColor(Palette.PRIMARY)
            (refresh.element as () -> Unit)()
            // Posts the tick runnable with every shared box, cast to the concrete types it
            // declares.
            handler.post(VoiceTickRunnable(mode, secs, recorder, clock, activity, tLeft, hint, rtSeq, rtErr, f, chatMode,
                aiSpeaking, speakStartAt, echoPeak, loudTicks, uttStart, aiStopAt, lastVoiceAt, pendingSay as Ref.ObjectRef<String>, handler,
                ttsPlayer as Ref.ObjectRef<MediaPlayer>, tts as Ref.ObjectRef<TextToSpeech>, nowSaying as Ref.ObjectRef<String>,
                lastAsked as Ref.ObjectRef<String>, lastAskAt, chatTids as ArrayList<String>, aiReplyTo as Ref.ObjectRef<((String) -> Unit)?>,
                textCol, segs, scroller, countPill, ttsReady, total, barWrap, barFill, curDev, rtLast, rtQueue))
            // Always returns Unit.
            return Unit
        }

        /** 回放时加一行转写（时间, 文本） */
        fun addSegmentLine(textCol: LinearLayout, activity: UiActivity, segs: Ref.IntRef, countPill: TextView, hint: TextView,
                           tRight: TextView, label: String, status: TextView, secs: Ref.IntRef, scroller: ScrollView,
                           mode: Ref.ObjectRef<*>, total: Ref.IntRef, barWrap: FrameLayout, barFill: View,
                           value: Pair<String, String>): Any {
            // `value` is a (time label, text) pair. Example: ("00:12", "hello") shows "[00:12]
            // hello".
            appendLine(textCol, segs, scroller, countPill, "[${value.first}] ${value.second}")
            // The hint shows the label and the running segment count.
            hint.text = "$label ${segs.element} 段"
            // Redraws the progress bar from the current secs and total.
            openVoiceDialogUpdateBar(mode as Ref.ObjectRef<String>, secs, total, barWrap, barFill)
            return Unit
        }

        /** AI 回复到了：本机 TTS 没建就先建（就绪后再念），否则直接念 */
        fun onAiReply(ttsRef: Ref.ObjectRef<*>, activity: UiActivity, ttsReady: Ref.BooleanRef, nowSaying: Ref.ObjectRef<*>,
                      pendingSay: Ref.ObjectRef<*>, intRef5: Ref.IntRef, ttsPlayer: Ref.ObjectRef<*>, aiSpeaking: Ref.BooleanRef,
                      speakStartAt: Ref.LongRef, echoPeak: Ref.IntRef, loudTicks: Ref.IntRef, aiStopAt: Ref.LongRef, chatMode: Boolean,
                      objectRef13: Ref.ObjectRef<*>, lastVoiceAt: Ref.LongRef, objectRef15: Ref.ObjectRef<*>, value: String): Any {
            // Casts the untyped box to the TextToSpeech type created in `openVoiceDialog`.
            val tts = ttsRef as Ref.ObjectRef<TextToSpeech>
            // The first reply creates the engine and returns. `TtsInitListener` carries this
            // reply, so it is spoken once init completes.
            if (tts.element == null) {
                tts.element = TextToSpeech(activity, TtsInitListener(ttsReady, tts, value, nowSaying, pendingSay, intRef5, ttsPlayer,
                    aiSpeaking, speakStartAt, echoPeak, loudTicks, aiStopAt, chatMode, objectRef13, lastVoiceAt, activity, objectRef15))
                // Until init reports back, `ttsReady` stays false, so later replies take the
                // server synthesis path in `openVoiceDialogAiSay`.
                return Unit
            }
            // The engine already exists, so the reply is spoken now.
            openVoiceDialogAiSay(chatMode, nowSaying as Ref.ObjectRef<String>, lastVoiceAt, pendingSay as Ref.ObjectRef<String>, activity,
                ttsPlayer as Ref.ObjectRef<MediaPlayer>, aiSpeaking, speakStartAt, echoPeak, loudTicks, aiStopAt, ttsReady, tts, value)
            return Unit
        }

        fun onTtsInit(ttsReady: Ref.BooleanRef, ttsRef: Ref.ObjectRef<*>, say: String, nowSaying: Ref.ObjectRef<*>,
                      pendingSay: Ref.ObjectRef<*>, intRef5: Ref.IntRef, ttsPlayer: Ref.ObjectRef<*>, aiSpeaking: Ref.BooleanRef,
                      speakStartAt: Ref.LongRef, echoPeak: Ref.IntRef, loudTicks: Ref.IntRef, aiStopAt: Ref.LongRef, chatMode: Boolean,
                      objectRef13: Ref.ObjectRef<*>, lastVoiceAt: Ref.LongRef, activity: UiActivity, objectRef16: Ref.ObjectRef<*>,
                      status: Int) {
            // Casts the untyped box to the TextToSpeech type before use.
            val tts = ttsRef as Ref.ObjectRef<TextToSpeech>
            // Ready only on SUCCESS. Any other status routes speech to the server path.
            ttsReady.element = status == TextToSpeech.SUCCESS
            // The language is set only on an engine that initialised.
            if (ttsReady.element) tts.element?.setLanguage(Locale.CHINESE)
            // The stored reply is spoken either way, locally when ready, otherwise through server
            // synthesis.
            openVoiceDialogAiSay(chatMode, nowSaying as Ref.ObjectRef<String>, lastVoiceAt, pendingSay as Ref.ObjectRef<String>, activity,
                ttsPlayer as Ref.ObjectRef<MediaPlayer>, aiSpeaking, speakStartAt, echoPeak, loudTicks, aiStopAt, ttsReady, tts, say)
        }

        /** 确认与待办两张列表画进彩虹框；代次变了（又点了一次）就丢弃 */
        fun showConfirmationsAndTodos(activity: UiActivity?, gen: Int, ui: LinearLayout?, box: RainbowBox?,
                                      confirmations: Api.JSONArrayCompat?, todos: Api.JSONArrayCompat?): Any? {
            // Stale results are discarded. Example: listGen now 5 and gen 4 returns without
            // touching views.
            if (activity == null || ui == null || gen != activity.listGen) return null
            // Stops the box and replaces the loading line.
            box?.stop(); ui.removeAllViews()
            // These rows get no click handler.
            activity.listInto(ui, "待确认", confirmations)
            activity.listInto(ui, "待办", todos)
            return null
        }

        /** 事件（点开可改时间）与会议 */
        fun showEventsAndMeetings(activity: UiActivity?, gen: Int, ui: LinearLayout?, box: RainbowBox?,
                                  events: Api.JSONArrayCompat?, meetings: Api.JSONArrayCompat?): Any? {
            // Same generation check as the confirmations view.
            if (activity == null || ui == null || gen != activity.listGen) return null
            box?.stop(); ui.removeAllViews()
            // Only events carrying a "version" open the editor, because saving needs it for the
            // conditional update.
            activity.listInto(ui, "事件", events) { if (it.has("version")) activity.openEditor(it) }
            activity.listInto(ui, "会议", meetings)
            return null
        }

        /** 编辑器：两行日期时间 → {start_at, end_at}（UTC ISO）；哪行不合法就标红并返回 null */
        fun editorTimes(endRow: DtRow?, dtYear1: Ref.IntRef?, startRow: DtRow?, t0: Ref.ObjectRef<*>?,
                        dtYear: Ref.IntRef?, dtHour: Ref.DoubleRef?, pendingLiveTune: Ref.BooleanRef?,
                        startDay: EditText?, endDay: EditText?, startView: View?, endView: View?, activity: UiActivity?,
                        startTime: EditText?, endTime: EditText?, fmt: SimpleDateFormat?, cur: Ref.ObjectRef<*>?): Any? {
            // Parses "day time" from one row and marks its container.
            fun at(r: DtRow?, v: View?): Long? {
                // A null formatter, a parse error or a null result all give null.
                val ms = try { fmt?.parse("${r?.day?.text} ${r?.time?.text}")?.time } catch (e: Exception) { null }
                // Marks the row when it fails to parse. Background 0 clears an earlier mark.
                v?.setBackgroundColor(if (ms == null) 0x33FF0000 else 0)
                return ms
            }
            val a = at(startRow, startView)
            val b = at(endRow, endView)
            // Both rows are parsed and marked before returning, so every bad row is shown at once.
            if (a == null || b == null) return null
            // The end may equal the start but not precede it. Example: start 10:00, end 09:30
            // marks the end row and returns null.
            if (b < a) { endView?.setBackgroundColor(0x33FF0000); return null }
            // Both instants are sent as UTC ISO strings.
            return JSONObject().put("start_at", VitalChart.isoUtc(a)).put("end_at", VitalChart.isoUtc(b))
        }

        /** 标题失焦：改了就记进待存字段 */
        fun onEditorTitleFocus(map: HashMap<*, *>?, live: Boolean, activity: UiActivity?, titleEdit: EditText?,
                               p: LinearLayout?, changedKeys: ArrayList<*>?, event: JSONObject?, view: View?, hasFocus: Boolean) {
            // Acts only on losing focus, and needs the field, the item and the key list.
            if (hasFocus || titleEdit == null || event == null || changedKeys == null) return
            val v = titleEdit.text.toString()
            // An unchanged title records nothing.
            if (v == event.optString("title")) return
            // Writes into the shared item, which `onEditorSave` reads through `changedKeys`.
            event.put("title", v)
            // Keeps "title" from being listed twice across several edits.
            if (!changedKeys.contains("title")) (changedKeys as ArrayList<String>).add("title")
        }

        /** 保存：时间 + 改过的字段，带版本号 PATCH（If-Match） */
        fun onEditorSave(startRow: DtRow?, endRow: DtRow?, live: Boolean, activity: UiActivity?,
                         startDay: EditText?, fmt: SimpleDateFormat?, titleEdit: EditText?, startTime: EditText?,
                         dtYear1: Ref.IntRef?, dtYear2: Ref.IntRef?, dtHour2: Ref.DoubleRef?, endTime: EditText?,
                         dt: TextView?, event: JSONObject?, endDay: EditText?, changedKeys: ArrayList<*>?, label: TextView?,
                         view: View?) {
            // Needs the activity for `dtCalc` and the pool, and the item for id and version.
            val act = activity ?: return
            val item = event ?: return
            // Clearing focus fires the title focus listener first, so a title still being typed is
            // recorded before the fields are built.
            titleEdit?.clearFocus()
            // `dtCalc` returns null or a non-JSON value for bad times, and both stop the save.
            val fields = act.dtCalc?.invoke() as? JSONObject
            if (fields == null) { label?.text = "时间不对：格式 yyyy-MM-dd HH:mm，结束不能早于开始"; return }
            dt?.text = "${fields.optString("start_at")} → ${fields.optString("end_at")}"
            // Copies the current value of each changed field from the item.
            for (k in changedKeys ?: emptyList<String>()) fields.put(k as String, item.opt(k))
            label?.text = "保存中…"
            act.pool.execute {
                val msg = try {
                    // Sends the version shown to the user for the conditional update.
                    val r = Api.patchEvent(item.optString("id"), fields, item.optInt("version"))
                    // Takes the server's new version, or falls back to the old one plus 1.
                    // Example: version 3 with no "version" in the reply becomes 4.
                    synchronized(item) { item.put("version", r.optInt("version", item.optInt("version") + 1)) }
                    // The list is cleared on the main thread, where the focus listener also writes
                    // to it.
                    changedKeys?.let { act.uiHandler.post { it.clear() } }
                    "已保存（版本 ${item.optInt("version")}）"
                } catch (e: Exception) { "保存失败：${e.message}" }
                // The label ends with either the saved version or the error.
                act.uiHandler.post { label?.text = msg }
            }
        }

        /** 步行监听的指令（监听线程上来）：START 让手环开录，STOP 交给 WalkFetchRecordingRunnable 停录取回 */
        fun onWalkCommand(activity: UiActivity?, fetching: Ref.BooleanRef?, lastCommand: Ref.ObjectRef<*>?, commandText: TextView?,
                          refresh: Ref.ObjectRef<*>?, ringDir: File?, segments: Ref.IntRef?, diag: TextView?,
                          lastVisionLog: TextView?, model: TextView?, ui: LinearLayout?, lineCount: Ref.IntRef?,
                          wifi: TextView?, cmd: WalkCmd?): Any? {
            // Arrives on the monitor's thread, and all view work is posted below.
            val act = activity ?: return null
            // NONE and null do nothing.
            if (cmd == null || cmd == WalkCmd.NONE) return null
            act.uiHandler.post {
                (lastCommand as Ref.ObjectRef<String>?)?.element = cmd.name
                commandText?.text = "最近指令：$cmd"
                // Any command other than START goes to the fetch branch.
                if (cmd == WalkCmd.START) act.pool.execute {
                    val ok = RingLink.startRecording()
                    // Logs the ring's start result, with the last error or a not-connected note on
                    // failure.
                    act.uiHandler.post { logLine(ui, lineCount, null, if (ok) "开录（手环）" else "开录失败：${RingLink.lastError.ifEmpty { "手环未连接" }}") }
                } else if (fetching?.element != true) {
                    // The flag is set before posting. `walkFetchRecording` clears it when the
                    // fetch ends.
                    fetching?.element = true
                    // Gets a fresh null file box and a fresh retry counter.
                    act.uiHandler.post(WalkFetchRecordingRunnable(oref<File?>(null), fetching, lastCommand, commandText, act, iref(), refresh, ringDir, segments, diag,
                        lastVisionLog, model, ui, lineCount, wifi))
                }
            }
            return null
        }

        /** 停录取回：手环 stopAndFetch → 转 MP3，记一段 */
        fun walkFetchRecording(fetched: Ref.ObjectRef<*>?, fetching: Ref.BooleanRef?, lastCommand: Ref.ObjectRef<*>?, commandText: TextView?,
                               activity: UiActivity?, retry: Ref.IntRef?, refresh: Ref.ObjectRef<*>?, ringDir: File?,
                               segments: Ref.IntRef?, diag: TextView?, lastVisionLog: TextView?, model: TextView?, ui: LinearLayout?,
                               lineCount: Ref.IntRef?, wifi: TextView?) {
            val act = activity ?: return
            act.pool.execute {
                // Blocks until the ring hands over a file, or returns null.
                val f = RingLink.stopAndFetch()
                // MP3 conversion runs only when a file arrived.
                val mp3 = f?.let { Mp3Kit.toMp3(it) }
                act.uiHandler.post {
                    // Cleared first, so the next stop command can fetch again.
                    fetching?.element = false
                    // Prefers the MP3, and falls back to the raw file.
                    val got = mp3 ?: f
                    (fetched as Ref.ObjectRef<File?>?)?.element = got
                    // Counts only successful fetches.
                    if (got != null) segments?.let { it.element++ }
                    // Logs without a scroll view, so the log is not auto-scrolled.
                    logLine(ui, lineCount, null, if (got != null) "已取回 ${got.name}（第 ${segments?.element} 段）" else "没取回录音：${RingLink.lastError}")
                    (refresh?.element as (() -> Unit)?)?.invoke()
                }
            }
        }

        /** 自检第 1 步：权限、起录，投递采样循环（SelfTestSampleRunnable）和 3 秒后的收尾检查（SelfTestFinishRunnable） */
        fun selfTestStart(st: Ref.BooleanRef?, activity: UiActivity?, status: TextView?, recording: Ref.BooleanRef?,
                          maxRssKb: Ref.ObjectRef<*>?, title: String?, failCount: Ref.IntRef?, outputText: TextView?,
                          frames1_diff: TextView?, frames2: TextView?, t1_async: Ref.ObjectRef<*>?, exNow: Ref.ObjectRef<*>?,
                          ui: LinearLayout?, lineCount: Ref.IntRef?, log: ScrollView?, t0: TextView?, t: Ref.ObjectRef<*>?,
                          passCount: Ref.IntRef?, mux: FrameLayout?, root: View?) {
            val act = activity ?: return
            // Marks the run as in progress in the title view.
            t0?.text = "$title：进行中…"
            val rec = act.recorder
            // Missing permission is logged as FAIL, and the test continues to the start check.
            check(rec.hasPermission(), "麦克风权限", ui, lineCount, log, passCount, failCount)
            // A start exception becomes null and is logged as a FAIL below.
            val f = try { rec.start() } catch (e: Exception) { null }
            check(f != null, "开始录音 ${f?.name ?: ""}", ui, lineCount, log, passCount, failCount)
            // The same list goes to the sampler and, boxed, to the finish step, so the finish sees
            // every peak sampled.
            val peaks = ArrayList<Int>()
            if (f != null) {
                recording?.element = true
                // The first sample runs right away from offset 0. Later ones repost every 500 ms.
                act.uiHandler.post(SelfTestSampleRunnable(rec, null, iref(), act, 1, exNow, lref(), peaks, status, t, null, ui, lineCount, log, t0))
            }
            // The finish runs 3 s after a good start, giving about six or seven samples, or
            // immediately after a failed start.
            act.uiHandler.postDelayed(SelfTestFinishRunnable(null, st, oref(peaks), f, outputText, null, act, title, failCount, outputText,
                frames1_diff, frames2, t1_async, exNow, ui, lineCount, log, t0, t, passCount, mux, root), if (f != null) 3000L else 0L)
        }

        /** 自检采样：每 500ms 切出新 PCM 记峰值，录音停了就结束 */
        fun selfTestSample(recorder: PhoneRecorder?, buffer: ByteArray?, readOffset: Ref.IntRef?, activity: UiActivity?,
                           sampleNo: Int, exNow: Ref.ObjectRef<*>?, lastAt: Ref.LongRef?, peaks: ArrayList<*>?, status: TextView?,
                           t: Ref.ObjectRef<*>?, frameHandlers: Ref.ObjectRef<*>?, ui: LinearLayout?, lineCount: Ref.IntRef?,
                           log: ScrollView?, t0: TextView?) {
            val rec = recorder ?: return
            val act = activity ?: return
            // Once the recorder stops, the loop ends because nothing is reposted.
            if (!rec.isRecording || readOffset == null) return
            val end = rec.pcmWritten
            // Reads only the PCM written since the last sample. Example: offset 16000 with 48000
            // written reads 32000 bytes and moves the offset to 48000.
            val pcm = rec.pcmSlice(readOffset.element.toLong(), end)
            readOffset.element = end.toInt()
            // A silent slice yields peak 0.
            val peak = openVoiceDialogPeakOf(pcm)
            (peaks as ArrayList<Int>?)?.add(peak)
            status?.text = "采样 #$sampleNo：${pcm.size} 字节 · 峰值 $peak · 电平 ${rec.level}%"
            // The next sample gets number +1 and the same offset box and peak list.
            act.uiHandler.postDelayed(SelfTestSampleRunnable(rec, pcm, readOffset, act, sampleNo + 1, exNow, lastAt, peaks, status, t, frameHandlers,
                ui, lineCount, log, t0), 500)
        }

        /** 自检收尾：停录、有声音、WAV 头、转 MP3，再显示产物（SelfTestShowOutputRunnable）与汇总（SelfTestSummaryRunnable） */
        fun selfTestFinish(accessibilityOn: Ref.BooleanRef?, st: Ref.BooleanRef?, peaks: Ref.ObjectRef<*>?, recFile: File?,
                           outputText: TextView?, t2_async: Ref.ObjectRef<*>?, activity: UiActivity?, title: String?,
                           failCount: Ref.IntRef?, frameText: TextView?, frames1_diff: TextView?, frames2: TextView?,
                           t1_async: Ref.ObjectRef<*>?, exNow: Ref.ObjectRef<*>?, ui: LinearLayout?, lineCount: Ref.IntRef?,
                           log: ScrollView?, t0: TextView?, t: Ref.ObjectRef<*>?, passCount: Ref.IntRef?, mux: FrameLayout?,
                           root: View?) {
            val act = activity ?: return
            var out: File? = null
            // Only a run whose recording started gets these checks.
            if (recFile != null) {
                // Stopping here is what ends the sampler loop.
                val f = act.recorder.stop()
                // More than 44 bytes means the file holds data past the standard 44-byte WAV
                // header.
                check(f != null && f.length() > 44, "停止录音：${f?.length() ?: 0} 字节", ui, lineCount, log, passCount, failCount)
                // A missing list counts as no samples, so the sound check fails.
                val peakValues = peaks?.element as List<Int>? ?: emptyList()
                // Passes if any sample had a non-zero peak.
                check(peakValues.any { it > 0 }, "采到声音：${peakValues.size} 次采样，最大峰值 ${peakValues.maxOrNull() ?: 0}", ui, lineCount, log, passCount, failCount)
                if (f != null) {
                    // Checks the header against the file size and the recorder's rate and channel
                    // count.
                    val (ok, why) = WavHeader.verify(f.readBytes(), f.length(), PhoneRecorder.RATE, PhoneRecorder.CHANNELS)
                    check(ok, "WAV 头：$why", ui, lineCount, log, passCount, failCount)
                    // The MP3 becomes the shown output. A failed conversion leaves `out` null.
                    out = Mp3Kit.toMp3(f)
                    check(out != null, "转 MP3：${out?.name ?: "失败"}", ui, lineCount, log, passCount, failCount)
                }
            }
            // Posted before the summary on the same handler, so the output line appears first.
            act.uiHandler.post(SelfTestShowOutputRunnable(out, act, null, null, null, outputText, null, null))
            // Most slots are null. Only the counters, title and log targets are used for the
            // summary.
            act.uiHandler.post(SelfTestSummaryRunnable(title, ui, act, lineCount, log, t0, false, null, null, null, null, null, null,
                passCount, failCount, null, null, null))
        }

        /** 自检产物 */
        fun selfTestShowOutput(output: File?, activity: UiActivity?, gl0: Ref.ObjectRef<*>?, gl1: Ref.ObjectRef<*>?,
                               port: Ref.IntRef?, outputText: TextView?, tts2: TextView?, ticketForUdp: TextView?) {
            // Null output means the start failed, or the MP3 conversion failed or did not run.
            outputText?.text = if (output == null) "没有产物文件" else "产物：${output.name} · ${output.length()} 字节"
        }

        /** 自检汇总 */
        fun selfTestSummary(title: String?, ui: LinearLayout?, activity: UiActivity?, lineCount: Ref.IntRef?,
                            log: ScrollView?, t0: TextView?, withUsage: Boolean, lastUsage: Ref.ObjectRef<*>?,
                            nowMs: Ref.LongRef?, minuteTrend: Ref.ObjectRef<*>?, activeTicket: Ref.ObjectRef<*>?,
                            ticketDone: Ref.BooleanRef?, maxTicketMs: Ref.LongRef?, passCount: Ref.IntRef?,
                            failCount: Ref.IntRef?, lastFps: Ref.LongRef?, userStop: Ref.BooleanRef?, reason: Ref.ObjectRef<*>?) {
            // Null counters count as 0.
            val s = "$title：通过 ${passCount?.element ?: 0} 项，失败 ${failCount?.element ?: 0} 项"
            t0?.text = s
            // The summary also goes into the numbered log as its last line.
            logLine(ui, lineCount, log, s)
        }
    }
}
