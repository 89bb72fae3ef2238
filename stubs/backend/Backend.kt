/*
 * Stand-in for the app's own backend server (/api/v1), which can't be had here: a small working replacement on the
 * JDK's HTTP server. It serves the paths selftest/Api.kt calls, keeps its state in memory and computes every answer
 * from what it was sent. Speech recognition, speech synthesis and the chat assistant are plain stand-ins: segments from
 * the audio's length and loudness, a reply built from the question, a short tone WAV. Demo accounts and news articles
 * come from seed.json beside this file.
 * Start: mvn -q test-compile exec:java -Dmain=com.calvito.stubs.backend.BackendKt [-Dexec.args="PORT SEED_FILE"]
 */
package com.calvito.stubs.backend

import com.calvito.app.audio.WavHeader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun main(args: Array<String>) {
    val port = Backend(File(args.getOrElse(1) { "stubs/backend/seed.json" })).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("stand-in backend: http://127.0.0.1:$port/api/v1")
}

/** A non-2xx answer: its status, the detail the client shows, and any more fields. */
class Fail(val code: Int, msg: String, val extra: JSONObject = JSONObject()) : Exception(msg)

class Req(val q: Map<String, String>, val body: JSONObject, val raw: ByteArray, val ifMatch: Int?, val host: String,
          val uid: String, val g: List<String>)

class Backend(seedFile: File) {
    private class Route(val method: String, val path: Regex, val open: Boolean, val run: (Req) -> Any)

    private val seed = JSONObject(seedFile.readText())
    private val users = (0 until seed.getJSONArray("accounts").length()).map { seed.getJSONArray("accounts").getJSONObject(it) }
    private val tokens = HashMap<String, String>()                 // access token → user id
    private val refresh = HashMap<String, Pair<String, String>>()  // refresh token → (user id, phone id)
    private val db = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val blobs = HashMap<String, ByteArray>()               // audio file or speech id → bytes
    private val answered = HashMap<String, String>()               // user, method, path, idempotency key → answer
    private val routes = ArrayList<Route>()
    private val fixed = setOf("id", "user_id", "version", "created_at")

    /** Listens on 127.0.0.1:[port] (0 = a free one) and returns the port. */
    fun start(port: Int): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/v1/") { handle(it) }
        server.start()
        return server.address.port
    }

    private fun handle(x: HttpExchange) {
        var type = "application/json; charset=utf-8"
        val (code, bytes) = try {
            when (val out = answer(x)) {
                is ByteArray -> { type = "audio/wav"; 200 to out }
                else -> 200 to out.toString().toByteArray()
            }
        } catch (e: Exception) {
            val f = e as? Fail ?: if (e is JSONException) Fail(400, "请求体不是合法 JSON：${e.message}") else Fail(500, e.toString())
            f.code to f.extra.put("detail", f.message).toString().toByteArray()
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun answer(x: HttpExchange): Any {
        val path = x.requestURI.rawPath.removePrefix("/api/v1")
        val hits = routes.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
        val (route, g) = hits.firstOrNull { it.first.method == x.requestMethod }
            ?: throw Fail(if (hits.isEmpty()) 404 else 405, "没有这个接口：${x.requestMethod} $path")
        val h = x.requestHeaders
        val uid = if (route.open) "" else tokens[h.getFirst("X-XC-Token") ?: ""] ?: throw Fail(401, "登录已过期，请重新登录")
        val key = h.getFirst("X-XC-Idempotency-Key")?.let { "$uid ${x.requestMethod} $path $it" }
        key?.let { answered[it] }?.let { return it }
        val q = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = x.requestBody.readBytes()
        val json = h.getFirst("Content-Type")?.contains("json") == true && raw.isNotEmpty()
        val req = Req(q, if (json) JSONObject(String(raw)) else JSONObject(), raw, h.getFirst("If-Match")?.toIntOrNull(),
            h.getFirst("Host") ?: "127.0.0.1", uid, g)
        val out = route.run(req)
        if (out is ByteArray) return out
        return JSONObject().put("data", out).toString().also { env -> key?.let { answered[it] = env } }
    }

    private fun on(method: String, path: String, open: Boolean = false, run: (Req) -> Any) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), open, run)
    }

    // ---- helpers ----
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun at(s: String): Instant = try { Instant.parse(s) } catch (_: Exception) { OffsetDateTime.parse(s).toInstant() }
    private fun newId() = UUID.randomUUID().toString()
    private fun col(name: String) = db.getOrPut(name) { LinkedHashMap() }
    private fun mine(r: Req, name: String) = col(name).values.filter { it.optString("user_id") == r.uid }
    private fun own(r: Req, name: String, id: String) =
        col(name)[id]?.takeIf { it.optString("user_id") == r.uid } ?: throw Fail(404, "找不到 $name/$id")
    private fun add(r: Req, name: String, o: JSONObject): JSONObject {
        val id = o.optString("id").ifEmpty { newId() }
        col(name)[id] = o.put("id", id).put("user_id", r.uid).put("created_at", now())
        return o
    }
    private fun need(r: Req, k: String): String = r.body.optString(k).ifBlank { throw Fail(422, "缺少字段 $k") }
    private fun items(list: List<Any>) = JSONObject().put("items", JSONArray(list))
    private fun page(r: Req, list: List<JSONObject>): JSONObject {
        val p = (r.q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (r.q["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 500)
        return items(list.drop((p - 1) * size).take(size))
            .put("page", JSONObject().put("page", p).put("page_size", size).put("total", list.size))
    }
    /** Applies the body to [o] when If-Match names its current version; a stale version is a conflict. */
    private fun versioned(r: Req, o: JSONObject): JSONObject {
        val v = o.optInt("version", 1)
        val sent = r.ifMatch ?: r.body.optInt("version", -1)
        if (sent != v) throw Fail(409, "版本冲突：服务器上已是第 $v 版（你改的是第 $sent 版），请刷新后再改",
            JSONObject().put("current_version", v))
        for (k in r.body.keys()) if (k !in fixed) o.put(k, r.body.get(k))
        return o.put("version", v + 1).put("updated_at", now())
    }
    private fun user(uid: String) = users.first { id(it) == uid }
    private fun id(u: JSONObject) = "u" + u.getString("phone")
    private fun issue(uid: String, phoneId: String): JSONObject {
        val access = "at-" + newId()
        val renew = "rt-" + newId()
        tokens[access] = uid
        refresh[renew] = uid to phoneId
        return JSONObject().put("access_token", access).put("refresh_token", renew).put("token_type", "bearer")
            .put("user_id", uid)
    }
    private fun settings(uid: String) = col("settings").getOrPut(uid) { JSONObject().put("version", 1).put("user_id", uid) }
    private fun day(iso: String) = iso.take(10)
    private fun events(r: Req) = mine(r, "events").sortedBy { it.optString("start_at") }

    /** 16-bit samples of the first channel and their rate, from a WAV, else the bytes taken as 16 kHz mono PCM. */
    private fun samples(b: ByteArray): Pair<ShortArray, Int> {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 16000
        var channels = 1
        var from = 0
        var to = b.size
        if (b.size >= 12 && String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WAVE") {
            var i = 12
            while (i + 8 <= b.size) {
                val len = bb.getInt(i + 4).let { if (it < 0) b.size else it }  // a stream's header may leave it unset
                when (String(b, i, 4)) {
                    "fmt " -> { channels = bb.getShort(i + 10).toInt().coerceAtLeast(1); rate = bb.getInt(i + 12) }
                    "data" -> { from = i + 8; to = minOf(b.size, from + len) }
                }
                i += 8 + len + (len and 1)
            }
        }
        val n = (to - from) / (2 * channels)
        return ShortArray(n) { bb.getShort(from + it * 2 * channels) } to rate
    }

    private fun mmss(ms: Long) = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)

    /** Speech recognition stand-in: one segment per 5 s window that isn't silent, telling its time and loudness. */
    private fun recognise(b: ByteArray): Pair<Long, List<JSONObject>> {
        val (s, rate) = samples(b)
        val win = rate * 5
        val segs = ArrayList<JSONObject>()
        for (start in 0 until s.size step win) {
            val end = minOf(s.size, start + win)
            val rms = sqrt((start until end).sumOf { s[it].toDouble() * s[it] } / (end - start))
            if (rms < 100) continue
            val a = start * 1000L / rate
            val z = end * 1000L / rate
            segs += JSONObject().put("seq", segs.size).put("start_ms", a).put("end_ms", z)
                .put("text", "语音 ${mmss(a)}–${mmss(z)}，音量 ${(rms * 100 / 32768).roundToInt()}%")
        }
        return s.size * 1000L / rate to segs
    }

    /** Speech synthesis stand-in: a tone WAV whose length follows the text and speed, its pitch the text. */
    private fun tone(text: String, speed: Double): Pair<ByteArray, Int> {
        val ms = (text.length * 200 / speed.coerceIn(0.5, 2.0)).toInt().coerceIn(300, 20_000)
        val n = 16 * ms
        val hz = 220 + Math.floorMod(text.hashCode(), 440)
        val pcm = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) pcm.putShort((8000 * sin(2 * PI * hz * i / 16000)).toInt().toShort())
        return WavHeader.build(pcm.array(), 16000, 1) to ms
    }

    /** Chat assistant stand-in: a reply built from the question and the conversation so far. */
    private fun reply(q: String, asked: Int): String =
        "你问的是「$q」（${q.length} 个字，本次对话第 $asked 问）。" +
            if (q.endsWith("？") || q.endsWith("?")) "这个问题我记下了，稍后答复你。" else "好的，记下了。"

    init {
        // ---- health, auth, me ----
        on("GET", "/health", open = true) { JSONObject().put("status", "ok").put("time", now()) }
        on("POST", "/auth/login", open = true) { r ->
            val u = users.firstOrNull { it.getString("phone") == need(r, "phone") && it.getString("password") == r.body.optString("password") }
                ?: throw Fail(401, "手机号或密码不对")
            issue(id(u), need(r, "phone_id"))
        }
        on("POST", "/auth/refresh", open = true) { r ->
            val (uid, phoneId) = refresh[need(r, "refresh_token")]?.takeIf { it.second == r.body.optString("phone_id") }
                ?: throw Fail(401, "登录已失效，请重新登录")
            refresh.remove(r.body.getString("refresh_token"))
            issue(uid, phoneId)
        }
        on("GET", "/auth/demo-credentials", open = true) {
            items(users.map { JSONObject().put("role", it.optString("role")).put("phone", it.getString("phone")).put("password", it.getString("password")) })
        }
        on("GET", "/me") { r ->
            val u = user(r.uid)
            JSONObject().put("id", r.uid).put("phone", u.getString("phone")).put("role", u.optString("role"))
                .put("name", u.optString("name")).put("settings", settings(r.uid))
        }
        on("PATCH", "/me/settings") { r -> versioned(r, settings(r.uid)) }

        // ---- events, confirmations, todos, calendar ----
        on("POST", "/events/extract") { r ->
            val task = own(r, "asr_tasks", need(r, "transcript_id"))
            if (task.optString("state") != "SUCCEEDED") throw Fail(409, "转写还没完成")
            val t0 = at(task.getString("created_at"))
            val mode = r.body.optString("mode", "UNKNOWN")
            val segs = task.getJSONArray("segments")
            items((0 until segs.length()).map { i ->
                val s = segs.getJSONObject(i)
                add(r, "events", JSONObject().put("title", s.getString("text"))
                    .put("category", if (mode == "MEETING") "MEETING" else "TODO").put("status", "PENDING_CONFIRM")
                    .put("start_at", t0.plusMillis(s.getLong("start_ms")).toString())
                    .put("end_at", t0.plusMillis(s.getLong("end_ms")).toString())
                    .put("version", 1).put("todo", false).put("transcript_id", task.getString("id")))
            })
        }
        on("GET", "/events") { r ->
            page(r, events(r).filter { e ->
                (r.q["status"] ?: e.optString("status")) == e.optString("status") &&
                    (r.q["category"] ?: e.optString("category")) == e.optString("category") &&
                    day(e.optString("start_at")) >= (r.q["from_day"] ?: "") && day(e.optString("start_at")) <= (r.q["to_day"] ?: "~")
            })
        }
        on("GET", "/events/{}") { r -> own(r, "events", r.g[0]) }
        on("PATCH", "/events/{}") { r -> versioned(r, own(r, "events", r.g[0])) }
        on("DELETE", "/events/{}") { r -> own(r, "events", r.g[0]).also { col("events").remove(r.g[0]) }.put("deleted", true) }
        on("GET", "/confirmations") { r ->
            page(r, events(r).filter { it.optString("status") == "PENDING_CONFIRM" &&
                (r.q["queue_type"] ?: it.optString("category")) == it.optString("category") })
        }
        on("POST", "/confirmations/action") { r ->
            val e = own(r, "events", need(r, "event_id"))
            if (e.optString("status") != "PENDING_CONFIRM") throw Fail(409, "这条已经处理过了")
            when (need(r, "action")) {
                "CONFIRM" -> e.put("status", "CONFIRMED").put("todo", true)
                "REJECT" -> e.put("status", "REJECTED")
                else -> throw Fail(422, "不认识的动作：${r.body.getString("action")}（CONFIRM / REJECT）")
            }.put("version", e.getInt("version") + 1)
        }
        fun todo(r: Req) = own(r, "events", r.g[0]).takeIf { it.optBoolean("todo") } ?: throw Fail(404, "待办里没有这一条")
        on("GET", "/todos") { r -> page(r, events(r).filter { it.optBoolean("todo") && it.optString("status") != "DONE" }) }
        on("POST", "/todos/{}/done") { r -> todo(r).let { it.put("status", "DONE").put("done_at", now()).put("version", it.getInt("version") + 1) } }
        on("DELETE", "/todos/{}") { r -> todo(r).let { it.put("todo", false).put("version", it.getInt("version") + 1) } }
        on("GET", "/calendar") { r ->
            val a = LocalDate.parse(r.q["anchor_day"] ?: LocalDate.now(ZoneOffset.UTC).toString())
            val range = (r.q["range"] ?: "DAY").uppercase()
            val (from, to) = when (range) {
                "DAY" -> a to a
                "WEEK" -> a.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
                "MONTH" -> a.withDayOfMonth(1) to a.withDayOfMonth(a.lengthOfMonth())
                else -> throw Fail(422, "range 只能是 DAY / WEEK / MONTH")
            }
            val byDay = events(r).groupBy { day(it.optString("start_at")) }.filterKeys { it >= "$from" && it <= "$to" }
            JSONObject().put("range", range).put("anchor_day", "$a").put("from_day", "$from").put("to_day", "$to")
                .put("total", byDay.values.sumOf { it.size })
                .put("days", JSONArray(byDay.map { (d, l) -> JSONObject().put("day", d).put("items", JSONArray(l)) }))
        }

        // ---- meetings (made when a MEETING recording is transcribed) ----
        on("GET", "/meetings") { r -> page(r, mine(r, "meetings").reversed()) }
        on("GET", "/meetings/{}") { r -> own(r, "meetings", r.g[0]) }
        on("GET", "/meetings/{}/utterances") { r ->
            own(r, "meetings", r.g[0])
            page(r, mine(r, "utterances").filter { it.optString("meeting_id") == r.g[0] })
        }

        // ---- medication ----
        fun defaultTimes(n: Int) = (0 until n).map { i -> (480 + if (n == 1) 0 else i * 720 / (n - 1)).let { "%02d:%02d".format(it / 60, it % 60) } }
        fun schedule(r: Req, plan: JSONObject) {
            col("medication_records").values.removeIf { it.optString("plan_id") == plan.getString("id") && it.optString("status") == "PENDING" }
            val today = LocalDate.now(ZoneOffset.UTC)
            val times = plan.getJSONArray("times")
            for (i in 0 until times.length()) add(r, "medication_records", JSONObject().put("plan_id", plan.getString("id"))
                .put("name", plan.optString("name")).put("dose", plan.optString("dose")).put("status", "PENDING")
                .put("scheduled_at", "${today}T${times.getString(i)}:00Z"))
        }
        on("GET", "/medication-plans") { r -> page(r, mine(r, "medication_plans")) }
        on("GET", "/medication-plans/default-times") { r ->
            val n = r.q["daily_times"]?.toIntOrNull()?.takeIf { it in 1..6 } ?: throw Fail(422, "daily_times 要在 1 到 6 之间")
            JSONObject().put("daily_times", n).put("times", JSONArray(defaultTimes(n)))
        }
        on("POST", "/medication-plans") { r ->
            need(r, "name")
            val plan = add(r, "medication_plans", JSONObject(r.body.toString()).put("version", 1))
            if (!plan.has("times")) plan.put("times", JSONArray(defaultTimes(plan.optInt("daily_times", 1).coerceIn(1, 6))))
            schedule(r, plan)
            plan
        }
        on("PATCH", "/medication-plans/{}") { r -> versioned(r, own(r, "medication_plans", r.g[0])) }
        on("PUT", "/medication-plans/{}/times") { r ->
            val plan = own(r, "medication_plans", r.g[0])
            val times = r.body.optJSONArray("times")?.takeIf { it.length() > 0 } ?: throw Fail(422, "缺少字段 times")
            plan.put("times", times).put("daily_times", times.length()).put("version", plan.optInt("version", 1) + 1)
            schedule(r, plan)
            plan
        }
        on("DELETE", "/medication-plans/{}") { r ->
            val plan = own(r, "medication_plans", r.g[0])
            plan.put("times", JSONArray())
            schedule(r, plan)
            col("medication_plans").remove(r.g[0])
            plan.put("deleted", true)
        }
        on("GET", "/medication-records") { r ->
            val today = LocalDate.now(ZoneOffset.UTC).toString()
            page(r, mine(r, "medication_records").filter {
                val t = it.getString("scheduled_at")
                if (r.q["from_at"] == null) day(t) == today else at(t) >= at(r.q["from_at"]!!) && at(t) <= at(r.q["to_at"] ?: t)
            }.sortedBy { it.getString("scheduled_at") })
        }
        on("POST", "/medication-records/{}/take") { r ->
            val status = need(r, "status")
            own(r, "medication_records", r.g[0]).put("status", status).put("taken_at", now())
                .put("taken_dose", r.body.optString("taken_dose").ifEmpty { null })
        }

        // ---- health metrics and daily scores ----
        on("POST", "/health/metrics") { r ->
            need(r, "metric_type")
            need(r, "measured_at")
            val id = r.body.optString("id")
            col("health_metrics")[id]?.takeIf { it.optString("user_id") == r.uid }
                ?: add(r, "health_metrics", JSONObject(r.body.toString()).put("value", r.body.getDouble("value")))
        }
        on("GET", "/health/metrics") { r ->
            page(r, mine(r, "health_metrics").filter { m ->
                (r.q["metric_type"] ?: m.optString("metric_type")) == m.optString("metric_type") &&
                    at(m.getString("measured_at")).let { t -> r.q["from_at"]?.let { t >= at(it) } != false && r.q["to_at"]?.let { t <= at(it) } != false }
            }.sortedBy { at(it.getString("measured_at")) })
        }
        on("GET", "/health/daily-scores") { r ->
            // 100 less a penalty for each averaged metric outside its healthy band.
            page(r, mine(r, "health_metrics").groupBy { it.optString("attribution_day").ifEmpty { day(it.getString("measured_at")) } }
                .toSortedMap(reverseOrder()).map { (d, ms) ->
                    val avg = ms.groupBy { it.getString("metric_type") }.mapValues { (_, l) -> l.sumOf { it.getDouble("value") } / l.size }
                    val penalty = avg.entries.sumOf { (t, v) ->
                        when (t) {
                            "HEART_RATE" -> maxOf(0.0, 60 - v, v - 100)
                            "SPO2" -> maxOf(0.0, (95 - v) * 4)
                            "STRESS" -> maxOf(0.0, (v - 50) / 2)
                            "HRV" -> maxOf(0.0, 20 - v)
                            "TEMP" -> maxOf(0.0, (36.0 - v) * 20, (v - 37.3) * 20)
                            else -> 0.0
                        }
                    }
                    JSONObject().put("day", d).put("score", (100 - penalty).roundToInt().coerceIn(0, 100))
                        .put("samples", ms.size).put("averages", JSONObject(avg as Map<*, *>))
                })
        }

        // ---- phones and devices ----
        on("GET", "/phones") { r -> page(r, mine(r, "phones")) }
        on("POST", "/phones") { r ->
            val fp = need(r, "device_fingerprint")
            mine(r, "phones").firstOrNull { it.optString("device_fingerprint") == fp }
                ?: add(r, "phones", JSONObject().put("device_fingerprint", fp).put("model", r.body.optString("model")).put("os", r.body.optString("os")))
        }
        on("POST", "/devices/bind") { r ->
            val phone = own(r, "phones", need(r, "phone_id"))
            val mac = need(r, "ble_mac").uppercase()
            val dev = mine(r, "devices").firstOrNull { it.optString("ble_mac") == mac } ?: add(r, "devices", JSONObject().put("ble_mac", mac))
            dev.put("device_code", need(r, "device_code")).put("phone_id", phone.getString("id")).put("status", "BOUND")
                .put("bound_at", now()).put("challenge", need(r, "challenge"))
        }
        on("DELETE", "/devices/{}/bind") { r -> own(r, "devices", r.g[0]).put("status", "UNBOUND").put("unbound_at", now()) }
        on("GET", "/devices") { r -> page(r, mine(r, "devices").filter { it.optString("status") == (r.q["status"] ?: "BOUND") }) }
        on("POST", "/devices/{}/measure") { r ->
            val dev = own(r, "devices", r.g[0])
            if (dev.optString("status") != "BOUND") throw Fail(409, "这只手环已解绑，不能下发测量")
            val types = r.body.optJSONArray("metric_types")?.takeIf { it.length() > 0 } ?: throw Fail(422, "缺少字段 metric_types")
            add(r, "measure_requests", JSONObject().put("device_id", dev.getString("id")).put("metric_types", types).put("state", "QUEUED"))
        }

        // ---- news ----
        on("GET", "/news/subscriptions") { r -> page(r, mine(r, "news_subscriptions")) }
        on("POST", "/news/subscriptions") { r ->
            add(r, "news_subscriptions", JSONObject().put("keyword", need(r, "keyword"))
                .put("daily_count", r.body.optInt("daily_count", 3)).put("push_hour", r.body.optInt("push_hour", 8)))
        }
        on("DELETE", "/news/subscriptions/{}") { r -> own(r, "news_subscriptions", r.g[0]).also { col("news_subscriptions").remove(r.g[0]) }.put("deleted", true) }
        on("GET", "/news/digest") { r ->
            // Per subscription, its daily_count articles of the seed that name its keyword.
            val news = seed.optJSONArray("news") ?: JSONArray()
            page(r, mine(r, "news_subscriptions").flatMap { s ->
                val kw = s.getString("keyword")
                (0 until news.length()).map { news.getJSONObject(it) }
                    .filter { kw in it.optString("title") || kw in it.optString("summary") }.take(s.optInt("daily_count", 3))
                    .map { JSONObject(it.toString()).put("keyword", kw).put("subscription_id", s.getString("id")) }
            })
        }

        // ---- audio files ----
        on("POST", "/audio/files") { r ->
            val f = add(r, "audio_files", JSONObject(r.body.toString()))
            val id = f.getString("id")
            val scene = r.body.optString("scene").uppercase()
            f.put("storage_key", "audio/${r.uid}/$id/${f.optString("file_name", "audio")}").put("state", "UPLOADING")
                .put("mode", if (scene == "MEETING" || scene == "LISTEN") scene else "UNKNOWN").put("playback_ms", 0)
                .put("upload_url", "http://${r.host}/api/v1/audio/files/$id/content?upload_token=${newId()}").put("expires_in_sec", 900)
        }
        on("PUT", "/audio/files/{}/content", open = true) { r ->
            val f = col("audio_files")[r.g[0]]?.takeIf { it.optString("upload_url").endsWith("=" + r.q["upload_token"]) }
                ?: throw Fail(403, "上传地址无效或已过期")
            blobs[r.g[0]] = r.raw
            val (ms, _) = recognise(r.raw)
            f.put("state", "READY").put("size_bytes", r.raw.size).put("duration_sec", ms / 1000).put("uploaded_at", now())
        }
        on("GET", "/audio/files") { r -> page(r, mine(r, "audio_files").reversed()) }
        on("GET", "/audio/files/{}") { r -> own(r, "audio_files", r.g[0]) }
        on("PATCH", "/audio/files/{}/playback") { r ->
            own(r, "audio_files", r.g[0]).put("playback_ms", r.body.optLong("playback_ms", -1).takeIf { it >= 0 } ?: throw Fail(422, "缺少字段 playback_ms"))
        }
        on("DELETE", "/audio/files/{}") { r ->
            own(r, "audio_files", r.g[0]).also { col("audio_files").remove(r.g[0]); blobs.remove(r.g[0]) }.put("deleted", true)
        }
        on("GET", "/audio/files/{}/segments") { r ->
            val f = own(r, "audio_files", r.g[0])
            val segs = col("asr_tasks")[f.optString("asr_task_id")]?.optJSONArray("segments") ?: JSONArray()
            page(r, (0 until segs.length()).map { segs.getJSONObject(it) })
        }

        // ---- ASR, transcripts ----
        on("POST", "/asr/tasks") { r ->
            val f = own(r, "audio_files", need(r, "audio_file_id"))
            if (f.optString("state") != "READY") throw Fail(409, "音频还没上传完成")
            val (ms, segs) = recognise(blobs[f.getString("id")] ?: ByteArray(0))
            val task = add(r, "asr_tasks", JSONObject().put("audio_file_id", f.getString("id")).put("engine", r.body.optString("engine"))
                .put("mode", r.body.optString("mode", "CLOUD")).put("language", r.body.optString("language", "zh-CN")).put("retry_count", 0)
                .put("duration_ms", ms).put("segments", JSONArray(segs)).put("transcript", segs.joinToString("\n") { it.getString("text") }))
            if (ms == 0L) task.put("state", "FAILED").put("error_code", "EMPTY_AUDIO") else task.put("state", "SUCCEEDED")
            f.put("asr_task_id", task.getString("id"))
            if (ms > 0 && f.optString("mode") == "MEETING") {
                val m = add(r, "meetings", JSONObject().put("title", f.optString("file_name")).put("audio_file_id", f.getString("id"))
                    .put("asr_task_id", task.getString("id")).put("started_at", f.getString("created_at")).put("duration_ms", ms)
                    .put("utterance_count", segs.size))
                for (s in segs) add(r, "utterances", JSONObject(s.toString()).put("meeting_id", m.getString("id")))
            }
            task
        }
        on("GET", "/asr/tasks/{}") { r -> own(r, "asr_tasks", r.g[0]) }
        on("GET", "/transcripts/{}") { r ->
            val t = own(r, "asr_tasks", r.g[0])
            if (t.optString("state") != "SUCCEEDED") throw Fail(409, "转写未成功：${t.optString("state")} ${t.optString("error_code")}")
            JSONObject().put("asr_task_id", t.getString("id")).put("text", t.getString("transcript"))
                .put("language", t.optString("language")).put("segments", t.getJSONArray("segments"))
        }

        // ---- chat, TTS ----
        on("POST", "/chat/sessions") { r -> add(r, "chat_sessions", JSONObject()).let { JSONObject(it.toString()).put("session_id", it.getString("id")) } }
        on("POST", "/chat/sessions/{}/turns") { r ->
            own(r, "chat_sessions", r.g[0])
            val q = need(r, "text").trim()
            val turns = mine(r, "chat_turns").filter { it.optString("session_id") == r.g[0] }
            val asked = turns.count { it.optString("role") == "USER" } + 1
            items(listOf(JSONObject().put("role", "USER").put("text", q), JSONObject().put("role", "ASSISTANT").put("text", reply(q, asked)))
                .mapIndexed { i, t -> add(r, "chat_turns", t.put("session_id", r.g[0]).put("seq", turns.size + i)) })
        }
        on("GET", "/chat/sessions/{}/turns") { r ->
            own(r, "chat_sessions", r.g[0])
            page(r, mine(r, "chat_turns").filter { it.optString("session_id") == r.g[0] })
        }
        on("POST", "/tts/synthesize") { r ->
            val (wav, ms) = tone(need(r, "text"), r.body.optDouble("speed", 1.0))
            val id = newId()
            blobs[id] = wav
            JSONObject().put("id", id).put("audio_url", "http://${r.host}/api/v1/tts/audio/$id").put("duration_ms", ms)
                .put("voiceprint_id", r.body.optString("voiceprint_id")).put("format", "wav")
        }
        on("GET", "/tts/audio/{}", open = true) { r -> blobs[r.g[0]] ?: throw Fail(404, "语音已过期") }
    }
}
