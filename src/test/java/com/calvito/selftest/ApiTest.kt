package com.calvito.selftest

import android.content.Context
import com.calvito.app.audio.WavHeader
import com.calvito.stubs.backend.Backend
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Collections
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each Api job through Api's own methods against the stand-in backend (stubs/backend) on a free port. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    companion object {
        /**
         * Lazy, so PATCH is allowed and the backend is started only when a test first needs the
         * port.
         */
        private val port by lazy {
            allowPatch()
            Backend(File("stubs/backend/seed.json")).start(0)
        }
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val demo by lazy { Api.demoCredentials().obj(0) }

    /**
     * Runs before every test, so a base that scripted() switched to in the previous test is
     * replaced by the backend's again.
     */
    @Before fun logIn() {
        Api.saveBase(ctx, "http://127.0.0.1:$port")
        val data = Api.login(demo.getString("phone"), demo.getString("password"), ctx)
        Api.token = data.getString("access_token")
        Api.refreshToken = data.getString("refresh_token")
        Api.save(ctx)
    }

    private fun ids(a: Api.JSONArrayCompat) = (0 until a.size()).map { a.obj(it).optString("id") }
    private fun objs(a: Api.JSONArrayCompat) = (0 until a.size()).map { a.obj(it) }
    /**
     * Hands back the ApiErr so its status and message can be checked; a call that returns normally
     * fails the test.
     */
    private fun err(call: () -> Any) = assertThrows(Api.ApiErr::class.java) { call() }

    /** A 16 kHz mono WAV of [secs] seconds of a square wave. */
    private fun wav(secs: Int): File {
        val n = 16000 * secs
        val pcm = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN)
        // A 40-sample period at amplitude 8000 gives an RMS of 8000, far above the backend's
        // silence floor of 100, so each 5 s window becomes one segment, a short last window
        // included. 10 s gives two segments; 7 s gives windows at 0 and 5000 ms.
        for (i in 0 until n) pcm.putShort(if (i % 40 < 20) 8000 else -8000)
        return File.createTempFile("rec", ".wav").apply { writeBytes(WavHeader.build(pcm.array(), 16000, 1)) }
    }

    private fun upload(scene: String, file: File): String {
        val reg = Api.audioRegister(JSONObject().put("file_name", file.name).put("size_bytes", file.length())
            .put("mime_type", "audio/wav").put("scene", scene).put("device", "PHONE").put("idempotency_key", "$file"))
        // The upload URL carries the backend's upload_token; a 200 means the file is now READY.
        assertEquals(200, Api.putBytes(reg.getString("upload_url"), file))
        return reg.getString("id")
    }

    private fun transcribe(scene: String, secs: Int) = Api.asrSubmit(upload(scene, wav(secs)), "stand-in")

    @Test fun authLogsInRefreshesSilentlyAndIsLoggedOutWhenRefreshFails() {
        assertEquals(demo.getString("phone"), Api.me().getString("phone"))
        val wrong = err { Api.login(demo.getString("phone"), "wrong", ctx) }
        assertEquals(401, wrong.status)
        assertEquals("手机号或密码不对", wrong.message)
        // An expired access token: refreshed behind the caller's back, the call replayed, the new tokens saved.
        val oldRefresh = Api.refreshToken
        Api.token = "expired"
        assertEquals(demo.getString("phone"), Api.me().getString("phone"))
        // The backend drops a refresh token once it is used and issues a new pair, so this one
        // must have changed.
        assertNotEquals(oldRefresh, Api.refreshToken)
        assertEquals(Api.token, ctx.getSharedPreferences("xc_ui", Context.MODE_PRIVATE).getString("token", ""))
        // The used refresh token is refused: the 401 and its detail reach the caller.
        Api.token = "expired"
        // oldRefresh was used up above, so this refresh fails; what reaches the caller is the 401
        // detail of /me itself, not the refresh endpoint's own, different message.
        Api.refreshToken = oldRefresh
        val out = err { Api.me() }
        assertEquals(401, out.status)
        assertEquals("登录已过期，请重新登录", out.message)
    }

    @Test fun confirmedDraftsBecomeTodosUntilDoneOrRemoved() {
        // 10 s of tone makes two loud windows, so exactly two PENDING_CONFIRM drafts come back.
        val drafts = Api.eventExtract(transcribe("LISTEN", 10).getString("id"), "LISTEN").getJSONArray("items")
        val a = drafts.getJSONObject(0).getString("id")
        val b = drafts.getJSONObject(1).getString("id")
        assertTrue(ids(Api.confirmations()).containsAll(listOf(a, b)))
        Api.confirmationAct(a, "CONFIRM")
        Api.confirmationAct(b, "CONFIRM")
        assertFalse(a in ids(Api.confirmations()))
        assertTrue(ids(Api.todos()).containsAll(listOf(a, b)))
        Api.todoDone(a)
        Api.todoRemove(b)
        assertTrue(ids(Api.todos()).none { it == a || it == b })
        assertEquals("DONE", Api.event(a).getString("status"))
    }

    @Test fun eventsListByDayCalendarPatchWithIfMatchAndDelete() {
        val e = Api.eventExtract(transcribe("LISTEN", 5).getString("id")).getJSONArray("items").getJSONObject(0)
        val id = e.getString("id")
        assertTrue(id in ids(Api.events("PENDING_CONFIRM")))
        // start_at is an ISO instant, so its first ten characters are the UTC day the backend
        // lists by.
        assertTrue(id in ids(Api.eventsOnDay(e.getString("start_at").take(10))))
        assertTrue(Api.calendar("WEEK").getJSONArray("days").toString().contains(id))
        assertEquals(e.getString("title"), Api.event(id).getString("title"))
        // If-Match 1 is the event's current version, so the patch applies and returns 2; the new
        // category is what puts the event in healthEvents.
        assertEquals(2, Api.patchEvent(id, JSONObject().put("category", "HEALTH"), 1).getInt("version"))
        assertTrue(id in ids(Api.healthEvents()))
        val stale = err { Api.patchEvent(id, JSONObject().put("title", "x"), 1) }
        assertEquals(409, stale.status)
        assertTrue(stale.message!!.contains("第 2 版"))
        Api.eventDelete(id)
        assertEquals(404, err { Api.event(id) }.status)
    }

    @Test fun aTranscribedMeetingListsItsUtterances() {
        val task = transcribe("MEETING", 7)
        val m = Api.meetings().obj(0)
        assertEquals(task.getString("audio_file_id"), m.getString("audio_file_id"))
        assertEquals(m.getString("title"), Api.meeting(m.getString("id")).getString("title"))
        assertEquals(listOf(0, 5000), objs(Api.utterances(m.getString("id"))).map { it.getInt("start_ms") })
    }

    @Test fun medicationPlansScheduleRecordsThatAreTaken() {
        // n times spread from 08:00 across 720 minutes: for 3 that is minutes 480, 840 and 1200.
        assertEquals("[\"08:00\",\"14:00\",\"20:00\"]", Api.medPlanDefaults(3).getJSONArray("times").toString())
        val pid = Api.medPlanCreate(JSONObject().put("name", "降压药").put("dose", "1片").put("daily_times", 2)).getString("id")
        assertTrue(pid in ids(Api.medPlans()))
        fun recs(a: Api.JSONArrayCompat) = objs(a).filter { it.optString("plan_id") == pid }
            .map { it.getString("status") + " " + it.getString("scheduled_at").substring(11, 16) }
        // daily_times 2 with no times gives 08:00 and 20:00 as PENDING records for today in UTC;
        // substring(11, 16) cuts their HH:mm.
        assertEquals(listOf("PENDING 08:00", "PENDING 20:00"), recs(Api.medRecordsToday()))
        Api.medTake(objs(Api.medRecordsToday()).first { it.optString("plan_id") == pid }.getString("id"), "TAKEN", "1片")
        assertEquals(2, Api.medPlanPatch(pid, JSONObject().put("dose", "2片"), 1).getInt("version"))
        // New times drop the plan's PENDING records (20:00) and add 07:30; the TAKEN 08:00 record
        // is kept, as the next assertion expects.
        Api.medPlanPutTimes(pid, listOf("07:30"))
        assertEquals(listOf("PENDING 07:30", "TAKEN 08:00"), recs(Api.medRecordsRange(1)))
        Api.medPlanDelete(pid)
        assertFalse(pid in ids(Api.medPlans()))
    }

    @Test fun uploadedMetricsAreQueriedAndScoredByDay() {
        val now = System.currentTimeMillis()
        Api.healthMetric("ring-1", "HEART_RATE", 72.0, "bpm")
        Api.healthMetricAt("ring-1", "SPO2", 90.0, "%", now - 1000, "DEVICE_TIMING")
        val hr = Api.healthMetrics("HEART_RATE", Instant.ofEpochMilli(now - 3_600_000).toString(), Instant.ofEpochMilli(now + 60_000).toString())
        assertEquals(listOf(72.0), objs(hr).map { it.getDouble("value") })
        // From here Api talks to a scripted server: the score is its canned answer, and seen holds
        // the one request made.
        val seen = scripted(200 to """{"data":{"items":[{"day":"2026-12-15","score":77}],"total":1}}""")
        assertEquals(listOf("2026-12-15" to 77), objs(Api.dailyScores()).map { it.getString("day") to it.getInt("score") })
        assertTrue(seen.single().startsWith("GET /api/v1/health/daily-scores "))
    }

    @Test fun aBoundDeviceIsListedMeasuredAndUnbound() {
        // The backend refuses a blank device_code, so the XC-BAND asserted next is what Api sent
        // in place of the empty one.
        val bound = Api.deviceBind("aa:bb:cc:00:11:22", "")
        val id = bound.getString("id")
        assertEquals("XC-BAND", bound.getString("device_code"))
        // Bound again: the phone registered the first time is listed and reused.
        assertEquals(bound.getString("phone_id"), Api.deviceBind("AA:BB:CC:00:11:22", "R02").getString("phone_id"))
        assertTrue(id in ids(Api.devices()))
        assertEquals("QUEUED", Api.measure(id).getString("state"))
        // Unbinding only marks the device UNBOUND: devices() lists BOUND ones, devicesAll() still
        // has it, and measuring it is refused with 409.
        Api.deviceUnbind(id)
        assertFalse(id in ids(Api.devices()))
        assertEquals("UNBOUND", objs(Api.devicesAll()).first { it.getString("id") == id }.getString("status"))
        assertEquals(409, err { Api.measure(id) }.status)
    }

    @Test fun settingsPatchBumpsTheVersion() {
        val v = Api.me().getJSONObject("settings").getInt("version")
        assertEquals(v + 1, Api.patchSettings(v, JSONObject().put("push_hour", 9)).getInt("version"))
        assertEquals(9, Api.me().getJSONObject("settings").getInt("push_hour"))
    }

    @Test fun theDigestFollowsTheSubscriptions() {
        val sub = Api.newsAdd("血氧").getString("id")
        assertTrue(sub in ids(Api.newsSubs()))
        assertEquals(listOf("血氧"), objs(Api.newsDigest()).map { it.getString("keyword") })
        assertTrue(Api.newsDigest().obj(0).getString("title").contains("血氧"))
        Api.newsDel(sub)
        assertEquals(0, Api.newsDigest().size())
    }

    @Test fun audioFilesAreUploadedListedPlayedSegmentedAndDeleted() {
        val file = wav(6)
        val id = upload("LISTEN", file)
        assertEquals("READY", Api.audioDetail(id).getString("state"))
        assertEquals(file.length(), Api.audioDetail(id).getLong("size_bytes"))
        Api.audioPlayback(id, 4200)
        assertEquals(4200, Api.audioDetail(id).getLong("playback_ms"))
        assertTrue(id in ids(Api.audioList()))
        assertTrue(Api.audioListRaw().getJSONObject("page").getInt("total") >= 1)
        Api.asrSubmit(id, "stand-in")
        // The file points at its latest ASR task; 6 s of tone gives windows at 0 and 5000 ms.
        assertEquals(listOf(0, 5000), objs(Api.audioSegments(id)).map { it.getInt("start_ms") })
        Api.audioDelete(id)
        assertEquals(404, err { Api.audioDetail(id) }.status)
    }

    @Test fun asrTaskSucceedsWithATranscript() {
        val unsent = Api.audioRegister(JSONObject().put("file_name", "x.wav")).getString("id")
        assertEquals(409, err { Api.asrSubmit(unsent, "stand-in") }.status)
        val id = transcribe("LISTEN", 3).getString("id")
        assertEquals("SUCCEEDED", Api.asrTask(id).getString("state"))
        assertTrue(Api.transcript(id).getString("text").startsWith("语音 00:00–00:03"))
    }

    @Test fun chatAskReturnsTheAssistantsLastReply() {
        assertTrue(Api.chatAsk("明天几点开会？").contains("「明天几点开会？」"))
        // 第 2 问 appears only if this question went into the same chat session as the first.
        assertTrue(Api.chatAsk("好的").contains("第 2 问"))
    }

    @Test fun synthesizedSpeechIsFetchedAsWav() {
        val t = Api.tts("你好")
        val bytes = Api.getBytes(t.getString("audio_url"))!!
        assertEquals("RIFF", String(bytes, 0, 4))
        // 16 kHz 16-bit mono after a 44-byte header is 32 bytes per ms. At speed 1.0, two
        // characters at 200 ms each give 400 ms, so 12,844 bytes.
        assertEquals(44 + 32 * t.getInt("duration_ms"), bytes.size)
    }

    /** Points Api at a server answering each request with the next of [answers] (null drops it); returns what came. */
    private fun scripted(vararg answers: Pair<Int, String>?): List<String> {
        val seen = Collections.synchronizedList(ArrayList<String>())
        val next = ArrayDeque(answers.toList())
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            seen += "${x.requestMethod} ${x.requestURI.path} ${x.requestHeaders.getFirst("X-XC-Token")} ${x.requestHeaders.getFirst("X-XC-Idempotency-Key")}"
            val a = next.removeFirst()
            // null closes the exchange without an answer, which the client meets as a dropped
            // connection.
            if (a == null) x.close() else {
                x.sendResponseHeaders(a.first, a.second.toByteArray().size.toLong())
                x.responseBody.use { it.write(a.second.toByteArray()) }
            }
        }
        s.start()
        // This stays in force for the rest of the test; the next logIn points Api back at the
        // backend.
        Api.saveBase(ctx, "http://127.0.0.1:${s.address.port}")
        return seen
    }

    @Test fun errorTextFallsBackFromDetailToMessageElseTheStatus() {
        // The first answer has an empty detail, so message is used; the second isn't JSON, so the
        // text is built from the status.
        scripted(500 to """{"detail":"","message":"服务忙"}""", 502 to "<html>")
        assertEquals("服务忙", err { Api.get("/api/v1/me") }.message)
        assertEquals("请求失败（HTTP 502）", err { Api.get("/api/v1/me") }.message)
    }

    @Test fun onlyANetworkFailureIsRetriedAndWithTheSameKey() {
        // The JDK resends a dropped POST once itself, so two drops fail Api's first attempt.
        val seen = scripted(null, null, 200 to """{"data":{"ok":true}}""", 500 to """{"detail":"坏了"}""", null, null, 200 to """{"data":{"id":"p1"}}""")
        assertTrue(Api.post("/a", JSONObject().put("idempotency_key", "k1")).getBoolean("ok"))
        assertEquals("坏了", err { Api.post("/b", JSONObject()) }.message)
        assertEquals(listOf("POST /a k1", "POST /a k1", "POST /a k1", "POST /b"), seen.take(4).map { it.split(" ").let { p -> p[0] + " " + p[1] + if (p[3] == "k1") " k1" else "" } })
        // A body without a key (a new plan): the retry carries the key of the attempt the server may have applied.
        assertEquals("p1", Api.medPlanCreate(JSONObject().put("name", "降压药")).getString("id"))
        assertEquals(1, seen.drop(4).map { it.split(" ")[3] }.distinct().size)
    }

    @Test fun a401IsRefreshedAndReplayedOnlyOnce() {
        // There are just three answers, so a second refresh or replay would find none left.
        val seen = scripted(401 to "{}", 200 to """{"data":{"access_token":"a2","refresh_token":"r2"}}""", 401 to """{"detail":"仍未授权"}""")
        assertEquals("仍未授权", err { Api.get("/api/v1/me") }.message)
        // The first GET carries the login token and the replay carries the refreshed a2; the
        // second 401 ends the call.
        assertEquals(listOf("GET /api/v1/me", "POST /api/v1/auth/refresh", "GET /api/v1/me a2"),
            seen.map { it.split(" ").let { p -> p[0] + " " + p[1] + if (p[2] == "a2") " a2" else "" } })
    }
}
