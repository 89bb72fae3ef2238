/*
 * Drives UiActivity under Robolectric the way a user would. Each test builds the activity, finds
 * views by their visible text or hint, clicks and types into them, then waits with settle until
 * the expected text appears. All HTTP goes to a Backend that is started once, lazily, and seeded
 * from a JSON file. setUp points both the saved preferences and Api.base at that backend, and
 * feeds the shadowed microphone a sine wave whose loudness is set by amp and voiceUntil. Later
 * tests call inner pieces directly, such as the voice tick, the reply helper and the scan
 * callback, using Ref holders for the state those pieces capture.
 */
package com.calvito.selftest

import android.Manifest
import android.app.Dialog
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvito.app.audio.PhoneRecorder
import com.calvito.app.audio.WavHeader
import com.calvito.app.ble.RingLink
import com.calvito.stubs.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import com.calvito.stubs.ring.StandInRing
import com.calvito.stubs.ring.Vital
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.sin

/** Each screen of UiActivity as its user drives it, against the stand-in backend and ring; then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class UiActivityTest {
    /**
     * The Robolectric application, used for the shared preferences, the permission grants and the
     * views built by hand.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reading port here starts the Backend the first time any test instance is created; later
     * instances reuse the same port.
     */
    private val base = "http://127.0.0.1:$port"
    /** Loudness of the voice the microphone hears, and until when (real clock) it speaks. */
    @Volatile private var amp = 0
    @Volatile private var voiceUntil = Long.MAX_VALUE

    @Before
    fun setUp() {
        // Grants the recording, Bluetooth and location permissions up front, so the shadowed app
        // already holds them when the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        // Written with commit, which is synchronous, so the values are stored before any activity
        // is built and reads them.
        app.getSharedPreferences("xc_ui", 0).edit().putString("base", base).putBoolean("base_user", true)
            .putBoolean("base_migrated_20261119", true).commit()
        // Set directly as well, because login() and the direct Api calls in tests can run before
        // any activity exists.
        Api.base = base
        allowPatch()
        // Replaces what every AudioRecord read returns for the rest of this test.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // A read of 1600 samples sleeps 100 ms, so reads arrive at a real 16 kHz pace and
                // the recorder's timing follows the wall clock.
                Thread.sleep(n / 16L)  // 16 samples a millisecond, as a microphone delivers them
                // voiceUntil is checked once per read. After the deadline, every buffer is silence
                // even though amp keeps its value.
                val a0 = if (System.currentTimeMillis() < voiceUntil) amp else 0
                // Sine step of 0.2 rad per sample, about 31 samples per cycle; with amp 8000 each
                // sample lies between -8000 and 8000.
                for (i in 0 until n) a[off + i] = (a0 * sin(i * 0.2)).toInt().toShort()
                // Every read reports the full count, so the recorder never sees a short read.
                return n
            }
        })
    }

    /** Api is an object: the chat session it opened on this test's backend is not another test's. */
    @After
    fun tearDown() = Api::class.java.getDeclaredField("chatSessionId").run { isAccessible = true; set(null, "") }

    /**
     * Logs in as the first demo account and puts the access token in Api; Api.save(app) is called
     * afterwards so the token is also stored for the app.
     */
    private fun login() {
        val c = Api.demoCredentials().obj(0)
        Api.token = Api.login(c.getString("phone"), c.getString("password"), app).getString("access_token")
        Api.save(app)
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before it
     * is returned.
     */
    private fun start(): UiActivity = Robolectric.buildActivity(UiActivity::class.java).setup().get()
    /**
     * The most recent dialog anywhere in the app, so call this only after the click that opens the
     * dialog you want.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Depth-first search in child order that returns the first match. A view that is not shown is
     * skipped with its whole subtree, so texts on hidden pages and closed sections are never
     * found. Buttons and EditTexts are TextViews, so they match too.
     */
    private fun find(v: View, p: (TextView) -> Boolean): TextView? = when {
        !v.isShown -> null
        v is TextView -> v.takeIf(p)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) }
        else -> null
    }
    /**
     * The !! throws at once when no visible view has exactly this text.
     */
    private fun click(v: View, text: String) = find(v) { it.text.toString() == text }!!.performClick()
    /**
     * Matches by hint; the cast fails if the first visible view with that hint is not an EditText.
     */
    private fun type(v: View, hint: String, text: String) = (find(v) { it.hint == hint } as EditText).setText(text)
    private fun shows(v: View, part: String) = screenTexts(v).any { part in it }
    /**
     * On timeout the failure message lists every screen text plus RingLink's log lines. The
     * default wait is 20 s.
     */
    private fun waitFor(v: View, part: String, ms: Long = 20_000) = settle(ms) { shows(v, part) }.let { ok ->
        assertTrue("'$part' not in ${screenTexts(v)}\n${RingLink.logLines().joinToString("\n")}", ok)
    }
    /**
     * Unlike find, this collects views that are hidden too, in depth-first order.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList())

    /** A WAV of [secs] seconds of tone in the phone's recording folder, uploaded and transcribed. */
    private fun uploaded(a: UiActivity, secs: Int, scene: String): Pair<File, String> {
        // secs × 32000 bytes is 16-bit mono at 16 kHz. Low bytes are 0 and high bytes flip between
        // 0x30 and -0x30 every 40 bytes, which gives a square wave of ±12288 with a 40-sample
        // period. For example, 8 s gives 256000 bytes.
        val pcm = ByteArray(secs * 32000) { i -> if (i % 2 == 1) (if (i / 40 % 2 == 0) 0x30 else -0x30).toByte() else 0 }
        // Placed in the recorder's own output folder, so the recordings list and the upload path
        // treat it like a phone recording.
        val f = File(a.recorder.outputDir(), "rec_test_$scene.wav").apply { writeBytes(WavHeader.build(pcm, 16000, 1)) }
        // Returns the file together with the first value from transcribe;
        // serverListsAndItemDateTimeEditor passes that value to eventExtract.
        return f to a.transcribe(f, scene, "手机").first
    }

    @Test
    fun startShowsThreeSwipePagesWithTabs() {
        val r = start().window.decorView
        assertTrue(shows(r, "手环设置"))
        click(r, "录音"); waitFor(r, "语音对话")
        assertFalse(shows(r, "手环设置"))
        click(r, "账号"); waitFor(r, "音频自检")
        assertFalse(shows(r, "语音对话"))
        // A tab pressed while a slide still runs: the pages end on that tab's.
        click(r, "录音"); click(r, "手环"); settle(500)
        assertTrue(shows(r, "手环设置")); assertFalse(shows(r, "语音对话"))
        // A swipe left on the first page, dragged back right past its start and released: it snaps back.
        val p = all(r, SwipePager::class.java).single()
        fun ev(action: Int, x: Float) = MotionEvent.obtain(0, 0, action, x, 300f, 0)
        // The two intercept calls start a drag 100 px to the left.
        p.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 300f)); p.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 200f))
        // The drag then ends half a page to the right of where it began, which on the first page
        // points before the first page.
        p.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 300f + p.width / 2)); p.onTouchEvent(ev(MotionEvent.ACTION_UP, 300f + p.width / 2))
        settle(500)
        assertEquals(0, p.index); assertTrue(shows(r, "手环设置"))
    }

    @Test
    fun ringConnectMeasureSyncAndWalkRecording() {
        val ring = StandInRing().apply { placeInRange(app) }
        RingLink::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)  // SDK client of this test's app
        login()
        val a = start()
        val r = a.window.decorView
        click(r, "扫描手环")
        waitFor(r, ring.address)
        find(r) { it.text.startsWith(ring.name) }!!.performClick()
        waitFor(r, "已连接 ${ring.name}")
        waitFor(r, "电量 ${ring.battery}% · 固件 ${ring.firmware}")
        assertEquals(ring.address, RingLink.boundMac())
        // The bound MAC must also reach the backend's device list as ble_mac; without a time
        // argument, settle reports whether the condition came true.
        assertTrue(settle { Api.devicesAll().let { d -> (0 until d.size()).any { d.obj(it).optString("ble_mac") == ring.address } } })

        click(r, "测量并上传")
        waitFor(r, "已上传", 120_000)
        assertTrue(shows(r, "心率 ${ring.reading[Vital.HEART_RATE]}"))
        // The window runs from the epoch to one minute ahead, so a sample stamped just now falls
        // inside it.
        val hr = Api.healthMetrics("HEART_RATE", VitalChart.isoUtc(0), VitalChart.isoUtc(System.currentTimeMillis() + 60_000))
        // The value is checked as the literal 72.0, next to the on-screen heart rate taken from
        // ring.reading.
        assertTrue((0 until hr.size()).any { hr.obj(it).optString("source") == "DEVICE_MANUAL" && hr.obj(it).optDouble("value") == 72.0 })

        // The oldest sample refused while the newer ones of its type go up: the next sync uploads it.
        val refused = Ref.ObjectRef<String>()
        // Only this sync goes through the refusing server; base is restored before the second
        // sync.
        Api.base = refusingFirstUpload(refused)
        click(r, "同步离线记录")
        waitFor(r, "另有 1 条失败", 120_000)
        Api.base = base
        click(r, "同步离线记录")
        // The second sync goes straight to the backend and should report its count of offline
        // records.
        waitFor(r, "条离线记录", 120_000)
        assertTrue(OfflineSync.lastSummary.startsWith("已同步"))
        // The refused body is parsed, then its metric type is queried with measured_at as both
        // bounds, which proves that sample arrived on the retry.
        val sample = org.json.JSONObject(refused.element)
        val at = sample.getString("measured_at")
        assertTrue(Api.healthMetrics(sample.getString("metric_type"), at, at).size() > 0)

        click(r, "录音"); click(r, "从手环取录音")
        // Each list entry shows the file name, a newline, then its source and the ring's name.
        waitFor(r, "0002.opus\n手环 · ${ring.name}", 60_000)
        click(r, "手环")
        click(r, "步行自动录音")
        val d = dialog()
        click(d, "手动开录")
        waitFor(d, "开录（手环）")
        // recordingState reads 1 while the ring records and goes back to 0 after the stop.
        assertEquals(1, ring.recordingState)
        waitFor(d, "RECORDING")
        // About three seconds of ring recording before the manual stop.
        settle(3000)
        click(d, "手动停录")
        waitFor(d, "已取回 0003.opus", 60_000)
        assertEquals(0, ring.recordingState)
        click(d, "关闭")
        click(r, "录音"); click(r, "刷新列表")
        waitFor(r, "0003.opus\n手环 · ${ring.name}")
        RingLink.disconnect()
    }

    @Test
    fun measureWithoutARingSaysWhy() {
        // A new user: the SDK client of this test's app, and no ring connected before.
        for ((name, value) in listOf("client" to null, "address" to ""))
            // Both are static fields, so they are reset through reflection with a null receiver.
            RingLink::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        val r = start().window.decorView
        click(r, "测量并上传")
        waitFor(r, "已上传 0 项（蓝牙没连上：还没连过手环")
    }

    @Test
    fun connectCardSortsCandidatesDropsStaleScansAndShowsRefusal() {
        val a = start()
        val r = a.window.decorView
        // Results are tagged with this generation; the one tagged gen - 1 below stands for a scan
        // that has since been replaced.
        val gen = a.scanGeneration
        a.addFound(RingLink.Found("Speaker", "AA:00:00:00:00:01", -40), gen)
        a.addFound(RingLink.Found("Mi Band 7", "AA:00:00:00:00:02", -80), gen)
        a.addFound(RingLink.Found("XC-R1", "AA:00:00:00:00:03", -60), gen)
        // Same MAC as XC-R1, but with no name and a new RSSI. The list keeps one entry named XC-R1
        // and shows the new -55 dBm.
        a.addFound(RingLink.Found("", "AA:00:00:00:00:03", -55), gen)
        // Tagged with an older generation, so Old never appears.
        a.addFound(RingLink.Found("Old", "AA:00:00:00:00:04", -30), gen - 1)
        // Order is not by signal alone: Speaker, the strongest at -40, comes last. Each row's name
        // ends at the first double space.
        assertEquals(listOf("XC-R1", "Mi Band 7", "Speaker"), screenTexts(r).filter { "dBm" in it }.map { it.substringBefore("  ") })
        assertTrue(shows(r, "-55 dBm"))
        // Only the failure from the current generation is shown; the code-3 failure from gen - 1
        // is dropped.
        SystemBleScanCallback(gen, a).onScanFailed(2)
        SystemBleScanCallback(gen - 1, a).onScanFailed(3)
        settle(200)
        assertTrue(shows(r, "系统扫描被拒绝（码 2）"))
        assertFalse(shows(r, "码 3"))
    }

    @Test
    fun chartShowsHeartRateFromBackend() {
        login()
        // Values with a .5 fraction are exact in float, so containsAll can compare them with the
        // chart's points directly.
        val sent = listOf(61.5f, 75.5f, 68.5f)
        for (v in sent) Api.healthMetric("dev-1", "HEART_RATE", v.toDouble(), "bpm")
        val chart = all(start().window.decorView, VitalChart::class.java).single()
        assertTrue(settle { chart.pts.map { it.v }.containsAll(sent) })
    }

    @Test
    fun loginWithBackendAddress() {
        // Starts with an address other than the test backend's, so login can only succeed after
        // the address typed below is saved.
        app.getSharedPreferences("xc_ui", 0).edit().putString("base", "http://127.0.0.1:9").commit()
        val r = start().window.decorView
        click(r, "账号"); waitFor(r, "登录")
        type(r, "后端地址", base); click(r, "保存地址")
        assertTrue(shows(r, "后端地址：$base"))
        val c = Api.demoCredentials().obj(0)
        type(r, "手机号", c.getString("phone")); type(r, "密码", c.getString("password")); click(r, "登录")
        waitFor(r, "已登录 ${c.getString("phone")}")
        assertTrue(Api.token.isNotEmpty())
        // The token must also be persisted under "token" in the xc_ui preferences.
        assertEquals(Api.token, app.getSharedPreferences("xc_ui", 0).getString("token", ""))
        assertTrue(Api.me().optString("phone") == c.getString("phone"))
    }

    @Test
    fun loginRefusesEmptyOrWrongFields() {
        val r = start().window.decorView
        click(r, "账号"); waitFor(r, "登录")
        // With both fields empty the refusal comes from the screen itself; the wrong password
        // below is refused by the backend.
        click(r, "登录")
        assertTrue(shows(r, "请填手机号和密码"))
        type(r, "手机号", Api.demoCredentials().obj(0).getString("phone")); type(r, "密码", "wrong"); click(r, "登录")
        waitFor(r, "登录失败：手机号或密码不对")
    }

    @Test
    fun voiceRecordingTranscribesLiveAndUploadsOnStop() {
        login()
        // With voiceUntil left at Long.MAX_VALUE, the microphone hears voice for the whole
        // recording.
        amp = 8000
        val a = start()
        val r = a.window.decorView
        click(r, "录音"); waitFor(r, "开始录音"); click(r, "开始录音")
        val d = dialog()
        waitFor(d, "录音中")
        // The first five-second segment is expected while the dialog still shows that recording is
        // in progress.
        waitFor(d, "[00:00] 语音 00:00–00:05")
        click(d, "停止")
        waitFor(d, "已上传 rec_", 30_000)
        waitFor(d, "全文：语音 00:00")
        // Exactly one MP3 must be in the output folder, and the backend must list it under the
        // same name with state READY.
        val mp3 = a.recorder.outputDir().listFiles()!!.single { it.name.endsWith(".mp3") }
        val files = Api.audioList(1, 50)
        assertTrue((0 until files.size()).any { files.obj(it).optString("file_name") == mp3.name && files.obj(it).optString("state") == "READY" })
    }

    @Test
    fun chatModeAsksAnUtteranceAndSpeaksTheReply() {
        login()
        amp = 8000
        val r = start().window.decorView
        click(r, "录音"); waitFor(r, "语音对话")
        // Voice for 2.5 s from now, then silence, so the utterance can end and be sent.
        voiceUntil = System.currentTimeMillis() + 2500
        click(r, "语音对话")
        val d = dialog()
        waitFor(d, "我：语音 00:00", 30_000)
        waitFor(d, "AI：你问的是「语音 00:00", 30_000)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The test calls onInit itself with SUCCESS before checking what was spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(screenTexts(d).single { it.startsWith("AI：") }.removePrefix("AI："), shadowOf(tts).lastSpokenText)
    }

    @Test
    fun replyWaitsWhileTheUserTalksAndFallsBackToServerSpeech() {
        login()
        val a = start()
        val made = ArrayList<ShadowMediaPlayer>()
        // Every MediaPlayer reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> made += shadow }
        val pending = Ref.ObjectRef<String>().apply { element = "" }
        // Set to now, so the user counts as having just spoken.
        val lastVoiceAt = Ref.LongRef().apply { element = System.currentTimeMillis() }
        val speaking = Ref.BooleanRef()
        val player = Ref.ObjectRef<MediaPlayer>()
        // The first argument is true, every other holder is fresh, and the TextToSpeech holder
        // stays empty.
        fun say() = openVoiceDialogAiSay(true, Ref.ObjectRef<String>().apply { element = "" }, lastVoiceAt, pending, a, player, speaking,
            Ref.LongRef(), Ref.IntRef(), Ref.IntRef(), Ref.LongRef(), Ref.BooleanRef(), Ref.ObjectRef<TextToSpeech>(), "你好")
        say()
        assertEquals("你好", pending.element); assertFalse(speaking.element)  // the user spoke < 1.2 s ago
        // Moves the last voice 1.3 s into the past, beyond the 1.2 s the reply waits for.
        lastVoiceAt.element -= 1300
        say()
        assertTrue(speaking.element)
        assertTrue(settle { player.element?.isPlaying == true })
        assertEquals(1, made.size)  // the server's synthesized speech, no local engine
        // After a 1000 ms clip, speaking must clear within 3 s.
        assertTrue(settle(3000) { !speaking.element })
    }

    @Test
    fun playbackShowsTranscriptAndKeepsPosition() {
        login()
        val a = start()
        val (f, _) = uploaded(a, 8, "MEMO")
        // Registers an 8000 ms duration for this file's path, so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(8000, 0))
        val id = audioIds[f.path]!!
        val r = a.window.decorView
        click(r, "录音"); click(r, "刷新列表"); waitFor(r, f.name)
        find(r) { it.text.startsWith(f.name) }!!.performClick()
        val d = dialog()
        // The last transcript segment of the 8 s tone, 00:05 to 00:08.
        waitFor(d, "[00:05] 语音 00:05–00:08")
        click(d, "播放"); waitFor(d, "播放中")
        settle(6000)
        click(d, "停播")
        val paused = Api.audioDetail(id).getLong("playback_ms")
        // The window of 4000 to 7000 ms allows for timing around the 6 s wait.
        assertTrue("paused at $paused", paused in 4000..7000)
        assertTrue(shows(d, "查看中"))
        click(d, "播放")
        // Playing to the end stores the full 8000 ms as the position.
        assertTrue(settle(8000) { Api.audioDetail(id).getLong("playback_ms") == 8000L })
        waitFor(d, "查看中")
        click(d, "关闭")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun recordingsListNewestFirst() {
        val a = start()
        val ringDir = a.getExternalFilesDir("ring")!!.apply { mkdirs() }
        // Modification times of 1000, 2000 and 3000 ms across two folders; the list must merge
        // them, newest first.
        for ((f, t) in listOf(File(a.recorder.outputDir(), "rec_old.mp3") to 1000L, File(ringDir, "ring_mid.mp3") to 2000L,
                File(a.recorder.outputDir(), "rec_new.mp3") to 3000L)) { f.writeBytes(ByteArray(10)); f.setLastModified(t) }
        val r = a.window.decorView
        click(r, "录音"); click(r, "刷新列表")
        waitFor(r, "rec_old.mp3")
        // Each entry reads name, newline, source; only the names are compared.
        assertEquals(listOf("rec_new.mp3", "ring_mid.mp3", "rec_old.mp3"), screenTexts(r).filter { ".mp3\n" in it }.map { it.substringBefore("\n") })
        assertTrue(shows(r, "ring_mid.mp3\n手环"))
    }

    @Test
    fun serverListsAndItemDateTimeEditor() {
        login()
        val a = start()
        val (_, task) = uploaded(a, 10, "MEETING")
        // Extracting events from the 10 s memo gives the two confirmations, two events and one
        // meeting counted below.
        Api.eventExtract(task, "MEETING")
        val r = a.window.decorView
        click(r, "账号"); click(r, "确认与待办")
        waitFor(r, "待确认（2）"); assertTrue(shows(r, "待办（0）"))
        click(r, "事件与会议")
        waitFor(r, "事件（2）"); assertTrue(shows(r, "会议（1）"))
        val lists = find(r) { it.text == "事件（2）" }!!.parent as LinearLayout
        // A fill tagged with an outdated generation and carrying empty arrays must leave the lists
        // untouched, so the count stays at 2.
        ShowConfirmationsAndTodosFunction(a, a.listGen - 1, lists, null, Api.JSONArrayCompat(null), Api.JSONArrayCompat(null)).invoke()
        assertTrue(shows(r, "事件（2）"))

        find(r) { it.text.startsWith("语音 00:05") }!!.performClick()
        val d = dialog()
        // Index 0 is the start and index 1 the end, as the checks at the bottom of this test show.
        val days = all(d, EditText::class.java).filter { it.hint == "yyyy-MM-dd" }
        val times = all(d, EditText::class.java).filter { it.hint == "HH:mm" }
        // An impossible time is refused on the screen before anything is sent.
        times[1].setText("25:99"); click(d, "保存")
        assertTrue(shows(d, "时间不对"))
        days[0].setText("2026-03-01"); times[0].setText("09:30"); days[1].setText("2026-03-01"); times[1].setText("10:15")
        click(d, "保存")
        waitFor(d, "已保存（版本 2）")
        // Uses the default time zone, so parseIso must give the same epoch milliseconds as local
        // wall time.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
        val events = Api.events(null)
        val e = (0 until events.size()).map { events.obj(it) }.single { it.optInt("version") == 2 }
        assertEquals(fmt.parse("2026-03-01 09:30")!!.time, VitalChart.parseIso(e.getString("start_at")))
        assertEquals(fmt.parse("2026-03-01 10:15")!!.time, VitalChart.parseIso(e.getString("end_at")))
        // Changed behind the dialog's back at version 2; the dialog still holds version 2, so its
        // next save conflicts.
        Api.patchEvent(e.getString("id"), org.json.JSONObject().put("title", "别处改过"), 2)
        click(d, "保存")
        waitFor(d, "保存失败：版本冲突")
    }

    @Test
    fun audioSelfTestConsolePasses() {
        amp = 8000
        val r = start().window.decorView
        click(r, "账号"); waitFor(r, "音频自检"); click(r, "音频自检")
        // The self-test must report 6 passes and 0 failures.
        waitFor(r, "音频自检：通过 6 项，失败 0 项")
        assertTrue(shows(r, "PASS 转 MP3：rec_"))
        assertTrue(shows(r, "产物：rec_"))
    }

    /** The 500 ms recording tick in chat mode, run by hand against a microphone at a set loudness. */
    private inner class Tick(val a: UiActivity) {
        /**
         * A real PhoneRecorder on the shadowed microphone, so level and pcmWritten follow what
         * hear sets.
         */
        val rec = PhoneRecorder(a).apply { start() }
        val aiSpeaking = Ref.BooleanRef(); val speakStartAt = Ref.LongRef(); val echoPeak = Ref.IntRef(); val loudTicks = Ref.IntRef()
        /**
         * uttStart at -1 means no utterance is open; the cut test shows it going back to -1.
         */
        val uttStart = Ref.LongRef().apply { element = -1 }; val aiStopAt = Ref.LongRef(); val lastVoiceAt = Ref.LongRef()
        val pendingSay = Ref.ObjectRef<String>().apply { element = "" }; val nowSaying = Ref.ObjectRef<String>().apply { element = "" }
        val hint = TextView(a)
        private fun s() = Ref.ObjectRef<String>().apply { element = "" }
        /**
         * Only the holders kept as fields are preset or read by the tests; every other argument is
         * fresh.
         */
        private val tick = VoiceTickRunnable(Ref.ObjectRef<String>().apply { element = "REC" }, Ref.IntRef(), rec, TextView(a), a, TextView(a),
            hint, Ref.IntRef(), s(), null, true, aiSpeaking, speakStartAt, echoPeak, loudTicks, uttStart, aiStopAt, lastVoiceAt, pendingSay,
            Handler(Looper.getMainLooper()), Ref.ObjectRef<MediaPlayer>(), Ref.ObjectRef<TextToSpeech>(), nowSaying, s(), Ref.LongRef(),
            ArrayList(), Ref.ObjectRef<((String) -> Unit)?>(), LinearLayout(a), Ref.IntRef(), ScrollView(a), TextView(a), Ref.BooleanRef(),
            Ref.IntRef(), FrameLayout(a), View(a), s(), Ref.LongRef(), Executors.newSingleThreadExecutor())
        /** Sets the voice so the recorder's level reads about [level] %, and waits for a buffer at it. */
        fun hear(level: Int) { amp = level * 32768 / 100 + 300; Thread.sleep(1100) }
        /**
         * Runs one tick synchronously on the test thread.
         */
        fun run() = tick.run()
    }

    @Test
    fun bargeInFollowsTheEchoBaseline() {
        val t = Tick(start())
        fun speaking(startedMsAgo: Long, echo: Int) {
            t.aiSpeaking.element = true; t.nowSaying.element = "回复"; t.pendingSay.element = "下一句"
            // Puts the tick in the state of an AI reply that began startedMsAgo, with the given
            // echo baseline and no loud ticks yet.
            t.speakStartAt.element = System.currentTimeMillis() - startedMsAgo; t.echoPeak.element = echo; t.loudTicks.element = 0
        }
        t.hear(60); speaking(300, 0); t.run()
        assertEquals(60, t.echoPeak.element)  // inside 900 ms: only the echo baseline is sampled
        assertTrue(t.aiSpeaking.element)
        // Level 35 is below the floor of 40 even though the echo is 30.
        t.hear(35); speaking(1000, 30); t.run(); t.run()
        assertTrue(t.aiSpeaking.element); assertEquals(0, t.loudTicks.element)  // below the floor of 40
        t.hear(55); speaking(1000, 50); t.run(); t.run()
        assertTrue(t.aiSpeaking.element)  // below echo + 10
        // Level 50 clears both 40 and the echo of 30 plus 10, so one loud tick is counted; the
        // second tick stops the AI.
        t.hear(50); speaking(1000, 30); t.run()
        assertTrue(t.aiSpeaking.element); assertEquals(1, t.loudTicks.element)
        t.run()
        assertFalse(t.aiSpeaking.element)
        assertEquals("", t.pendingSay.element); assertEquals("", t.nowSaying.element)
        // Stopping the AI opens an utterance for what the user is saying.
        assertTrue(t.uttStart.element >= 0)
        assertEquals("你说话，我先停（你说完我再答）", t.hint.text.toString())
        t.run()
        assertTrue(t.uttStart.element >= 0)  // the next tick, inside the 0.8 s after the AI stopped: the question is not cut
        t.rec.stop()
    }

    @Test
    fun utteranceIsCutAfter1600msOfSilenceAndNoiseDropped() {
        val t = Tick(start())
        // Loud, then silence, so the recorder's latest buffers are quiet.
        t.hear(30); t.hear(0)
        // Last voice was 1.5 s ago, under the 1.6 s limit, so the utterance stays open.
        t.uttStart.element = 0; t.lastVoiceAt.element = System.currentTimeMillis() - 1500; t.run()
        assertEquals(0L, t.uttStart.element)
        // 1.7 s is over 1.6 s, so the utterance is closed and sent for recognition.
        t.lastVoiceAt.element = System.currentTimeMillis() - 1700; t.run()
        assertEquals(-1L, t.uttStart.element)
        assertEquals("听到一句，识别中…", t.hint.text.toString())
        t.hint.text = ""
        // lastVoiceAt is still 1.7 s ago, so this utterance is cut on this tick and judged by its
        // length.
        t.uttStart.element = t.rec.pcmWritten - 16000; t.run()  // half a second of silence: dropped as noise
        assertEquals(-1L, t.uttStart.element)
        assertFalse(t.hint.text.startsWith("听到一句"))
        t.rec.stop()
    }

    /** Stands between Api and the stand-in backend, answering the first metric upload with a 500; keeps its body in [refused]. */
    private fun refusingFirstUpload(refused: Ref.ObjectRef<String>): String {
        // Port 0 lets the system choose a free port; the chosen one is returned below.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            val body = x.requestBody.readBytes()
            // Only the first POST to the metrics path is refused. After that, element is set and
            // every request is forwarded.
            val (code, out) = if (refused.element == null && x.requestMethod == "POST" && x.requestURI.path.endsWith("/health/metrics")) {
                refused.element = String(body); 500 to "{}".toByteArray()
            } else (URL(base + x.requestURI).openConnection() as HttpURLConnection).run {
                requestMethod = x.requestMethod
                x.requestHeaders.forEach { (k, v) -> setRequestProperty(k, v.first()) }
                if (body.isNotEmpty()) { doOutput = true; outputStream.use { it.write(body) } }
                // errorStream carries the body of 4xx and 5xx replies, so the backend's status and
                // body both pass through.
                responseCode to (errorStream ?: inputStream).use { it.readBytes() }
            }
            x.sendResponseHeaders(code, out.size.toLong())
            x.responseBody.use { it.write(out) }
        }
        s.start()
        return "http://127.0.0.1:${s.address.port}"
    }

    companion object {
        /**
         * The seed path is relative to the working directory; start(0) returns the port the
         * backend is listening on.
         */
        val port by lazy { Backend(File("stubs/backend/seed.json")).start(0) }
    }
}
