/*
 * Implements a single-object HTTP client for the /api/v1 backend using HttpURLConnection and
 * org.json. load restores the tokens and picks a base URL: either the user's saved choice, or the
 * default with a short probe of the local USB port. Every endpoint method goes through
 * get/post/patch/del into call, which tries twice on IOException, then into callOnce. callOnce
 * sends the headers, unwraps the {"data": ...} envelope and, on a 401, refreshes the access token
 * once through refreshInBackground before replaying. base, token, refreshToken, appCtx and
 * chatSessionId are shared mutable state, and a refresh can only succeed after load or save has
 * set appCtx.
 */
package com.calvito.selftest

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 真实 /api/v1 客户端。唯一外部依赖：org.json（Android 内置）。
 *
 * 约定：
 *  - 成功信封 {"data": ...}；错误体取 detail/message/title 作提示。
 *  - 非 GET 请求带 X-XC-Idempotency-Key；改条目带 If-Match 版本号（乐观锁）。
 *  - 列表返回 {items:[...]}。HTTP 状态非 2xx 抛 ApiErr。
 *
 * 再加请求就往下加方法，别造框架。
 */
object Api {
    /**
     * 默认后端。可被用户手动选的地址覆写（SharedPreferences base）。
     * 默认走网络；本机 USB 端口探测通时才切到 127.0.0.1。
     */
    const val DEFAULT_BASE = "http://203.0.113.23:8081"
    /**
     * Chosen by load only when the health probe answers 2xx; saveBase treats it like the default
     * and does not pin it as a user choice.
     */
    const val USB_BASE = "http://127.0.0.1:8080"
    const val WIFI_BASE = "http://203.0.113.23:8081"  // 与默认相同

    /**
     * Application context set by load or save; refreshInBackground reads phone_id through it, so
     * while it is null a 401 cannot be refreshed.
     */
    private var appCtx: Context? = null

    /**
     * Prefix for every request URL built in callOnce and refreshInBackground, read fresh on each
     * request, so a change applies to the next call.
     */
    var base: String = DEFAULT_BASE
    /**
     * When empty, callOnce sends no X-XC-Token header; refreshInBackground replaces it with the
     * new access token.
     */
    var token: String = ""

    /** access 过期时靠 refresh_token + phone_id 在后台续，用户无感。 */
    var refreshToken: String = ""
    /**
     * Lets concurrent 401s refresh one at a time; each waiting caller still sends its own refresh
     * request once it gets the lock.
     */
    private val refreshLock = Any()

    /**
     * 启动：读回 token / refresh_token。
     * 若用户手动选过地址（base_user=true）就用手动地址，不覆写。
     * 否则先用默认后端，再短探本机 USB（≤800ms），端口通 → 用本机地址。
     */
    fun load(ctx: Context) {
        // Keeps the application context rather than the caller's context, so later refreshes can
        // read preferences from any thread.
        appCtx = ctx.applicationContext
        val sp = ctx.getSharedPreferences("xc_ui", Context.MODE_PRIVATE)
        token = sp.getString("token", "") ?: ""
        refreshToken = sp.getString("refresh_token", "") ?: ""
        // 一次性迁移：残留的 192.168.x / 127.0.0.1 地址清掉，回退到默认。只做一次（flag 之内）。
        val storedBase = sp.getString("base", "") ?: ""
        // The flag is set whether or not anything was removed, so this cleanup runs at most once
        // per install; storedBase was read before any removal.
        if (!sp.getBoolean("base_migrated_20261119", false)) {
            if (storedBase.contains("192.168.") || storedBase.contains("127.0.0.1")) {
                sp.edit().remove("base").remove("base_user").apply()
            }
            sp.edit().putBoolean("base_migrated_20261119", true).apply()
        }
        val userSet = sp.getBoolean("base_user", false)
        if (userSet) {
            // A user-chosen base is used as is, with no probe; the fallback only applies if
            // base_user is set without a base.
            base = sp.getString("base", DEFAULT_BASE) ?: DEFAULT_BASE
            return
        }
        // 默认走网络。仅当本机 USB 端口真通时才切到 USB。
        base = DEFAULT_BASE
        // Atomic because the probe thread writes it and this thread reads it after join.
        val usbUp = java.util.concurrent.atomic.AtomicBoolean(false)
        val t = Thread {
            val ok = try {
                val c = java.net.URL("$USB_BASE/api/v1/health").openConnection()
                        as java.net.HttpURLConnection
                c.connectTimeout = 600
                c.readTimeout = 600
                c.requestMethod = "GET"
                // Any 2xx from the health endpoint counts as up; any exception, including a
                // timeout, counts as down.
                try { c.responseCode in 200..299 } finally { c.disconnect() }
            } catch (_: Throwable) { false }
            usbUp.set(ok)
        }
        t.start()
        // Blocks the caller for at most 800 ms; if the probe has not finished by then, usbUp is
        // still false and base stays on the default, even if the probe succeeds later.
        try { t.join(800) } catch (_: Throwable) {}
        if (usbUp.get()) base = USB_BASE
    }

    /**
     * Persists only the two tokens, not base; it also sets appCtx, so a refresh can work even when
     * load was never called.
     */
    fun save(ctx: Context) {
        appCtx = ctx.applicationContext
        ctx.getSharedPreferences("xc_ui", Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .putString("refresh_token", refreshToken)
            .apply()
    }

    /** 用户手动选的地址（非默认值）标记 base_user，下次启动优先用它。 */
    fun saveBase(ctx: Context, url: String) {
        base = url
        val sp = ctx.getSharedPreferences("xc_ui", Context.MODE_PRIVATE)
        // Picking the default or the USB address clears the user flag, so the next load probes
        // again; for example, picking USB_BASE while unplugged later falls back to the default.
        if (url == DEFAULT_BASE || url == USB_BASE) {
            sp.edit().remove("base").remove("base_user").apply()
        } else {
            sp.edit().putString("base", url).putBoolean("base_user", true).apply()
        }
    }

    /**
     * status carries the HTTP code; message is the detail, message or title taken from the error
     * body, or a generic text with the code.
     */
    class ApiErr(val status: Int, message: String) : Exception(message)

    /**
     * The idempotency key is fixed once before the loop, so both attempts, and any 401 replay
     * inside callOnce, send the same key.
     */
    private fun call(method: String, path: String, body: JSONObject?, ifMatch: Int?): JSONObject {
        var lastErr: IOException? = null
        // body 里带 idempotency_key 就沿用，否则新生成一个；重试沿用同一个，服务端不会重复写。
        val idemKey = if (body != null && body.has("idempotency_key")) body.getString("idempotency_key")
        else UUID.randomUUID().toString()
        // 网络错误最多试两次；业务错误直接抛。
        for (attempt in 0..1) {
            try {
                return callOnce(method, path, body, ifMatch, idemKey, refreshed = false)
            } catch (e: ApiErr) {
                throw e // 业务错误不重试
            } catch (e: IOException) {
                lastErr = e
            }
        }
        /**
         * The fallback message only applies if no IOException was recorded.
         */
        throw lastErr ?: IOException("网络连接失败")
    }

    /**
     * refreshed limits the 401 handling to one replay per attempt.
     */
    private fun callOnce(
        method: String, path: String, body: JSONObject?, ifMatch: Int?, idemKey: String,
        refreshed: Boolean = false,
    ): JSONObject {
        val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) setRequestProperty("X-XC-Token", token)
            // Every non-GET method, DELETE included, carries the idempotency header.
            if (method != "GET") setRequestProperty("X-XC-Idempotency-Key", idemKey)
            if (ifMatch != null) setRequestProperty("If-Match", ifMatch.toString())
        }
        val (code, text) = conn.use { c ->
            if (body != null && (method == "POST" || method == "PATCH" || method == "PUT")) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // The status and body are read inside use, so disconnect runs only after the whole
            // reply has been read.
            c.reply()
        }
        if (code !in 200..299) {
            // 401：用 refresh_token 在后台静默续 access，再重放一次。无 refresh/失败再抛。
            if (code == 401 && !refreshed && !path.contains("/auth/") && refreshInBackground()) {
                return callOnce(method, path, body, ifMatch, idemKey, refreshed = true)
            }
            // 报错依次取 detail / message / title。
            var msg = "请求失败（HTTP $code）"
            // For example, {"detail":"null","message":"X"} yields "X", because "null" text is
            // skipped. A body that is not JSON keeps the generic message.
            try {
                val err = JSONObject(text)
                for (k in arrayOf("detail", "message", "title")) {
                    val v = err.optString(k, "")
                    if (v.isNotEmpty() && v != "null") { msg = v; break }
                }
            } catch (_: Exception) {}
            throw ApiErr(code, msg)
        }
        // A 2xx body that is not JSON throws JSONException, which is not an IOException, so call
        // does not retry it.
        val env = JSONObject(text)
        // A missing or non-object data field becomes an empty object, so list callers see no items
        // rather than an exception.
        return env.optJSONObject("data") ?: JSONObject()
    }

    /** access 过期时用 refresh_token + phone_id 静默换新 access_token。失败返回 false。 */
    private fun refreshInBackground(): Boolean = synchronized(refreshLock) {
        try {
            if (refreshToken.isEmpty()) return@synchronized false
            val ctx = appCtx ?: return@synchronized false
            val phoneId = ctx.getSharedPreferences("xc_ui", Context.MODE_PRIVATE)
                .getString("phone_id", "") ?: ""
            if (phoneId.isEmpty()) return@synchronized false
            // Built directly rather than through callOnce, so a 401 here cannot trigger another
            // refresh. It sends no X-XC-Token header.
            val conn = (URL("$base/api/v1/auth/refresh").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 15_000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-XC-Idempotency-Key", UUID.randomUUID().toString())
            }
            val body = JSONObject().put("refresh_token", refreshToken).put("phone_id", phoneId)
            val (code, text) = conn.use { c ->
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                c.reply()
            }
            if (code !in 200..299) return@synchronized false
            // Success requires a 2xx status, a data object and a non-empty access_token; anything
            // else leaves token unchanged.
            val data = JSONObject(text).optJSONObject("data") ?: return@synchronized false
            val newAccess = data.optString("access_token", "")
            if (newAccess.isEmpty()) return@synchronized false
            token = newAccess
            val newRefresh = data.optString("refresh_token", "")
            // The refresh token is rotated only when the server returns a new one; otherwise the
            // old one is kept.
            if (newRefresh.isNotEmpty()) refreshToken = newRefresh
            // Persists both tokens so the refreshed session survives a restart.
            save(ctx)
            true
        } catch (_: Exception) { false }
    }

    fun get(path: String): JSONObject = call("GET", path, null, null)
    fun post(path: String, body: JSONObject, ifMatch: Int? = null): JSONObject =
        call("POST", path, body, ifMatch)

    /**
     * Unlike post, patch requires an If-Match version.
     */
    fun patch(path: String, body: JSONObject, ifMatch: Int): JSONObject =
        call("PATCH", path, body, ifMatch)

    fun del(path: String): JSONObject = call("DELETE", path, null, null)

    // ---- 业务接口 ----
    /**
     * 真实登录：phone + password。
     * 需要 phone_id（设备标识，持久化复用）。返回整个 data。
     */
    fun login(phone: String, password: String, ctx: Context): JSONObject {
        // phone_id is generated on first login and reused afterwards; refreshInBackground sends
        // the same value.
        val sp = ctx.getSharedPreferences("xc_ui", Context.MODE_PRIVATE)
        var phoneId = sp.getString("phone_id", null)
        if (phoneId == null) {
            phoneId = UUID.randomUUID().toString()
        }
        // Written on every login, even when unchanged, so the stored value is always present after
        // this line.
        sp.edit().putString("phone_id", phoneId).apply()
        val body = JSONObject().put("phone", phone).put("password", password).put("phone_id", phoneId)
        // Returns data without setting token or refreshToken; the path contains "/auth/", so a 401
        // is never refreshed here.
        return post("/api/v1/auth/login", body)
    }

    /** 体验账号列表：取 items。 */
    fun demoCredentials(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/auth/demo-credentials").optJSONArray("items"))

    fun me(): JSONObject = get("/api/v1/me")

    fun confirmations(queueType: String = ""): JSONArrayCompat {
        // queueType is inserted without URL encoding, so it must already be URL-safe; an empty
        // value drops the filter.
        val q = if (queueType.isEmpty()) "" else "&queue_type=$queueType"
        return JSONArrayCompat(get("/api/v1/confirmations?page=1&page_size=50$q").optJSONArray("items"))
    }

    /**
     * Its idempotency_key also becomes the X-XC-Idempotency-Key header in call.
     */
    fun confirmationAct(eventId: String, action: String): JSONObject {
        val body = JSONObject()
            .put("event_id", eventId)
            .put("action", action)
            .put("idempotency_key", UUID.randomUUID().toString())
        return post("/api/v1/confirmations/action", body)
    }

    fun todos(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/todos?page=1&page_size=10").optJSONArray("items"))

    /** 完成待办。 */
    fun todoDone(eventId: String): JSONObject = post("/api/v1/todos/$eventId/done", JSONObject())

    /** 从待办移除。 */
    fun todoRemove(eventId: String): JSONObject = del("/api/v1/todos/$eventId")

    fun events(status: String?): JSONArrayCompat {
        // A null, empty or blank status means no status filter.
        val q = if (status.isNullOrBlank()) "" else "&status=$status"
        return JSONArrayCompat(get("/api/v1/events?page=1&page_size=20$q").optJSONArray("items"))
    }

    /**
     * The same day is used as both bounds, so only events of that single day are requested, at
     * most 50.
     */
    fun eventsOnDay(day: String): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/events?page=1&page_size=50&from_day=$day&to_day=$day")
            .optJSONArray("items"))

    fun healthEvents(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/events?page=1&page_size=50&category=HEALTH").optJSONArray("items"))

    /**
     * anchor_day is today in the device's default time zone, because the formatter's zone is not
     * set; the locale only affects formatting symbols.
     */
    fun calendar(range: String): JSONObject =
        get("/api/v1/calendar?range=$range&anchor_day=${
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(java.util.Date())
        }")

    fun meetings(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/meetings?page=1&page_size=5").optJSONArray("items"))

    fun meeting(id: String): JSONObject = get("/api/v1/meetings/$id")

    fun utterances(meetingId: String): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/meetings/$meetingId/utterances?page=1&page_size=50").optJSONArray("items"))

    fun event(id: String): JSONObject = get("/api/v1/events/$id")

    /** 改条目 = If-Match 版本号 乐观锁。 */
    fun patchEvent(id: String, fields: JSONObject, version: Int): JSONObject {
        // Copies fields through toString so the caller's object is not changed; the version goes
        // both into the body and into If-Match.
        val body = JSONObject(fields.toString()).put("version", version)
        return patch("/api/v1/events/$id", body, version)
    }

    /** 删一条条目。 */
    fun eventDelete(id: String): JSONObject = del("/api/v1/events/$id")

    /** 新闻摘要。 */
    fun newsDigest(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/news/digest?page=1&page_size=10").optJSONArray("items"))

    /** 药物计划列表。 */
    fun medPlans(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/medication-plans?page=1&page_size=20").optJSONArray("items"))

    fun medRecordsToday(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/medication-records?page=1&page_size=100").optJSONArray("items"))

    /** 近 [days] 天用药记录。from_at/to_at 为 UTC ISO8601。 */
    fun medRecordsRange(days: Int): JSONArrayCompat {
        // The formatter has no zone suffix, so "Z" is appended after formatting in UTC.
        val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        iso.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val now = System.currentTimeMillis()
        // 补 "Z" 标明 UTC。
        val from = iso.format(java.util.Date(now - days * 86_400_000L)) + "Z"
        val to = iso.format(java.util.Date(now + 86_400_000L)) + "Z"
        // Both bounds are URL-encoded because they contain ":".
        return JSONArrayCompat(get("/api/v1/medication-records?page=1&page_size=100&from_at=" +
            java.net.URLEncoder.encode(from, "UTF-8") + "&to_at=" +
            java.net.URLEncoder.encode(to, "UTF-8")).optJSONArray("items"))
    }

    /** 新建药物计划。 */
    fun medPlanCreate(body: JSONObject): JSONObject = post("/api/v1/medication-plans", body)

    /** 按每日次数取默认服药时间。 */
    fun medPlanDefaults(n: Int): JSONObject = get("/api/v1/medication-plans/default-times?daily_times=$n")

    /** 部分更新计划（PATCH，If-Match version 乐观锁）。
     * 改时间用 [medPlanPutTimes]（PUT）。 */
    fun medPlanPatch(id: String, body: JSONObject, version: Int): JSONObject {
        // Copies the body like patchEvent, so the caller's object keeps no version field.
        val b = JSONObject(body.toString()).put("version", version)
        return patch("/api/v1/medication-plans/$id", b, version)
    }

    /** 整体替换计划时间（PUT）。 */
    fun medPlanPutTimes(id: String, times: List<String>): JSONObject {
        val arr = org.json.JSONArray()
        times.forEach { arr.put(it) }
        // No put helper exists, so call is used directly; PUT sends a body but no If-Match.
        return call("PUT", "/api/v1/medication-plans/$id/times", JSONObject().put("times", arr), null)
    }

    /** 删除计划。 */
    fun medPlanDelete(id: String): JSONObject = del("/api/v1/medication-plans/$id")

    /** 用药打卡；takenDose 非空时一并提交。 */
    fun medTake(id: String, status: String, takenDose: String = ""): JSONObject {
        val body = JSONObject().put("status", status)
        // taken_dose is omitted entirely when empty rather than sent as "".
        if (takenDose.isNotEmpty()) body.put("taken_dose", takenDose)
        return post("/api/v1/medication-records/$id/take", body)
    }

    /** 每日健康评分。 */
    fun dailyScores(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/health/daily-scores?page=1&page_size=10").optJSONArray("items"))

    /** 解绑该表的账号绑定。 */
    fun deviceUnbind(id: String): JSONObject = del("/api/v1/devices/$id/bind")

    /**
     * 把这只手表绑到当前账号。
     *
     * [bleMac] 手表 BLE MAC，[deviceCode] 预置 DeviceCode（空则用 "XC-BAND"）。
     * 流程：拿当前用户首个 phone（无则用设备指纹建一个）→ POST /devices/bind。
     */
    fun deviceBind(bleMac: String, deviceCode: String): JSONObject {
        // 先从列表拿首个 phone 的 id。
        val phones = get("/api/v1/phones?page=1&page_size=1").optJSONArray("items")
        // Uses the id of the first phone on the first page; an item without an id yields "", which
        // leads to registering a new phone.
        var phoneId = if (phones != null && phones.length() > 0)
            phones.optJSONObject(0)?.optString("id", "") ?: ""
        else ""
        if (phoneId.isEmpty()) {
            // 没有就用 FINGERPRINT|MODEL|DEVICE（空格换下划线）作指纹建 phone。
            val fp = (android.os.Build.FINGERPRINT + "|" + android.os.Build.MODEL + "|" + android.os.Build.DEVICE).replace(" ", "_")
            val body = JSONObject()
                .put("device_fingerprint", fp)
                .put("model", android.os.Build.MODEL)
                .put("os", "Android " + android.os.Build.VERSION.RELEASE)
            phoneId = post("/api/v1/phones", body).optString("id", "")
            // Stops before binding if registration returns no id.
            if (phoneId.isEmpty()) throw IllegalStateException("这台手机登记失败，绑定没做")
        }
        // challenge is a fresh random UUID on every call; an empty deviceCode becomes "XC-BAND".
        val body = JSONObject()
            .put("ble_mac", bleMac)
            .put("device_code", if (deviceCode.isEmpty()) "XC-BAND" else deviceCode)
            .put("challenge", UUID.randomUUID().toString())
            .put("phone_id", phoneId)
        return post("/api/v1/devices/bind", body)
    }

    /** 设备列表。 */
    fun devices(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/devices?page=1&page_size=5").optJSONArray("items"))

    /**
     * 上报一次健康指标，采集时刻取现在，source = DEVICE_MANUAL。
     */
    fun healthMetric(deviceId: String, type: String, value: Double, unit: String): JSONObject =
        healthMetricAt(deviceId, type, value, unit, System.currentTimeMillis(), "DEVICE_MANUAL")

    /**
     * 同上但带采集时刻 [atMs]（Epoch 毫秒，≤0 退化为现在）与来源 [source]。
     * measured_at 等时间为 UTC ISO8601（Z 结尾），attribution_day 按采集时刻的 UTC 日期定。
     */
    fun healthMetricAt(deviceId: String, type: String, value: Double, unit: String, atMs: Long, source: String): JSONObject {
        // A zero or negative atMs means now.
        val at = if (atMs > 0L) atMs else System.currentTimeMillis()
        // 'Z' is a literal, so it is correct only because the zone is set to UTC on the next line.
        val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        iso.timeZone = java.util.TimeZone.getTimeZone("UTC")
        val now = iso.format(java.util.Date(at))
        val dayFmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        dayFmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // attribution_day is the UTC date, so a reading at 07:30 in a UTC+8 zone, which is 23:30
        // UTC, is attributed to the previous day.
        val attrDay = dayFmt.format(java.util.Date(at))
        // The body is built once, so the client-generated id and the idempotency key stay the same
        // if call retries; measured_at, uploaded_at and created_at are all the same instant.
        val body = JSONObject()
            .put("id", UUID.randomUUID().toString())   // 客户端生成 id
            .put("user_id", "")
            .put("device_id", deviceId)
            .put("metric_type", type)
            .put("value", value)
            .put("unit", unit)
            .put("source", source)
            .put("measured_at", now)
            .put("uploaded_at", now)
            .put("attribution_day", attrDay)
            .put("dedup_key", "client-supplied")
            .put("created_at", now)
        return post("/api/v1/health/metrics", body)
    }

    /** 某类健康指标在 [fromIso,toIso] 内的上报序列。 */
    fun healthMetrics(type: String, fromIso: String, toIso: String, size: Int = 300): JSONArrayCompat {
        // type is inserted unencoded, while both time bounds are URL-encoded.
        val q = "/api/v1/health/metrics?metric_type=$type&from_at=${java.net.URLEncoder.encode(fromIso, "UTF-8")}" +
            "&to_at=${java.net.URLEncoder.encode(toIso, "UTF-8")}&page=1&page_size=$size"
        return JSONArrayCompat(get(q).optJSONArray("items"))
    }

    /**
     * 取设备列表（普通列表 + 未绑定列表），按 id 去重合并。
     */
    fun devicesAll(): JSONArrayCompat {
        // seen.add returns false for an id already taken, so the first occurrence wins, and items
        // without an id are dropped; each list has at most 10 items, so at most 20 come back.
        val out = org.json.JSONArray()
        val seen = HashSet<String>()
        for (q in listOf(
            "/api/v1/devices?page=1&page_size=10",
            "/api/v1/devices?page=1&page_size=10&status=UNBOUND",
        )) {
            // A response without items skips that list instead of failing the whole merge.
            val items = get(q).optJSONArray("items") ?: continue
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isNotEmpty() && seen.add(id)) out.put(o)
            }
        }
        return JSONArrayCompat(out)
    }

    /**
     * 请求该设备做一次测量。
     */
    fun measure(deviceId: String): JSONObject {
        // 心率/血氧/体温/压力/HRV/血压一并请求。
        val types = arrayOf("HEART_RATE", "SPO2", "TEMP", "STRESS", "HRV", "SBP", "DBP")
        // All seven metric types are sent in one request.
        val arr = JSONArray()
        for (t in types) arr.put(t)
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("metric_types", arr)
            .put("idempotency_key", UUID.randomUUID().toString())
        return post("/api/v1/devices/$deviceId/measure", body)
    }

    /** 改设置（If-Match 版本号）。 */
    fun patchSettings(v: Int, patch: JSONObject): JSONObject {
        // Unlike patchEvent, this puts version into the caller's own object; this.patch is needed
        // because the parameter is also named patch.
        val body = patch.put("version", v)
        return this.patch("/api/v1/me/settings", body, v)
    }

    /** 关注词列表。 */
    fun newsSubs(): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/news/subscriptions?page=1&page_size=10").optJSONArray("items"))

    /** 加关注词。 */
    fun newsAdd(keyword: String): JSONObject = post(
        "/api/v1/news/subscriptions",
        JSONObject().put("keyword", keyword).put("daily_count", 3).put("push_hour", 8))

    /** 删关注词。 */
    fun newsDel(id: String): JSONObject = del("/api/v1/news/subscriptions/$id")

    /** 音频注册。 */
    fun audioRegister(body: JSONObject): JSONObject = post("/api/v1/audio/files", body)

    /** 上报播放进度：{playback_ms} */
    fun audioPlayback(id: String, ms: Long): JSONObject =
        call("PATCH", "/api/v1/audio/files/$id/playback", JSONObject().put("playback_ms", ms), null)

    /** 删音频。 */
    fun audioDelete(id: String): JSONObject = del("/api/v1/audio/files/$id")

    /** 音频文件详情。 */
    fun audioDetail(id: String): JSONObject = get("/api/v1/audio/files/$id")

    /** 音频文件列表。 */
    fun audioList(page: Int = 1, size: Int = 20): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/audio/files?page=$page&page_size=$size").optJSONArray("items"))

    /** 音频列表原始 JSON。 */
    fun audioListRaw(page: Int = 1, size: Int = 50): JSONObject =
        get("/api/v1/audio/files?page=$page&page_size=$size")

    /** 某音频的转写分段。 */
    fun audioSegments(id: String): JSONArrayCompat =
        JSONArrayCompat(get("/api/v1/audio/files/$id/segments?page=1&page_size=50").optJSONArray("items"))

    /** 提交转写：{audio_file_id, engine} */
    fun asrSubmit(audioFileId: String, engine: String): JSONObject =
        post(
            "/api/v1/asr/tasks",
            JSONObject()
                .put("audio_file_id", audioFileId)
                .put("engine", engine)
                .put("mode", "CLOUD")
                .put("language", "zh-CN")
                .put("idempotency_key", UUID.randomUUID().toString())
        )

    /**
     * AI 对话：确保有会话，发一轮，再取最后一页里的助理回复正文。取不到返回空串。
     */
    fun chatAsk(text: String): String {
        // An empty session id, meaning creation returned none, gives "" without posting a turn.
        val sid = ensureChatSession()
        if (sid.isEmpty()) return ""
        val key = UUID.randomUUID().toString()
        // The response of posting the turn is ignored; the reply is read back through the list
        // endpoint.
        post("/api/v1/chat/sessions/$sid/turns", JSONObject().put("text", text).put("idempotency_key", key))
        // With page_size=1, page.total is the number of turns, so page number total points at the
        // last turn; a total of 0 falls back to page 1.
        val page = get("/api/v1/chat/sessions/$sid/turns?page=1&page_size=1").optJSONObject("page")
        val total = page?.optInt("total", 0) ?: 0
        val last = if (total > 0) total else 1
        val items = JSONArrayCompat(
            get("/api/v1/chat/sessions/$sid/turns?page=$last&page_size=1").optJSONArray("items")
        )
        // Scans from the end; the page holds at most one turn, so if it is not ASSISTANT the
        // result is "".
        for (i in items.size() - 1 downTo 0) {
            val o = items.obj(i)
            if (o.optString("role") == "ASSISTANT") return o.optString("text", "")
        }
        return ""
    }

    /**
     * Cached only in memory for the process; an empty value makes the next chatAsk create a new
     * session.
     */
    private var chatSessionId: String = ""
    private fun ensureChatSession(): String {
        if (chatSessionId.isNotEmpty()) return chatSessionId
        val key = UUID.randomUUID().toString()
        val obj = post("/api/v1/chat/sessions", JSONObject().put("idempotency_key", key))
        chatSessionId = obj.optString("session_id", "")
        return chatSessionId
    }

    /** 转写任务详情。 */
    fun asrTask(id: String): JSONObject = get("/api/v1/asr/tasks/$id")

    /** 语音合成：POST /tts/synthesize。 */
    fun tts(text: String): JSONObject = post(
        "/api/v1/tts/synthesize",
        JSONObject().put("text", text).put("speed", 1.0).put("idempotency_key", UUID.randomUUID().toString())
    )

    /**
     * 取转写文本：GET /transcripts/{taskId}。
     */
    fun transcript(taskId: String): JSONObject = get("/api/v1/transcripts/$taskId")

    /**
     * 抽事件草稿：POST /events/extract。
     * 客户端生成 idempotency_key。
     */
    fun eventExtract(transcriptRef: String, mode: String = "UNKNOWN"): JSONObject {
        val idempotencyKey = UUID.randomUUID().toString()
        val body = JSONObject()
            .put("idempotency_key", idempotencyKey)
            .put("transcript_id", transcriptRef)
            .put("mode", mode)
        return post("/api/v1/events/extract", body)
    }

    // ---- 字节传输：两路，分开写 ----

    /** PUT 本地文件字节到给定 url。返回 HTTP 码。 */
    fun putBytes(url: String, file: File): Int {
        // Goes straight to the given URL with no token or idempotency header.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 10_000
            readTimeout = 60_000
            doOutput = true
            // Fixed-length streaming sends the file length up front instead of buffering the whole
            // body in memory.
            setFixedLengthStreamingMode(file.length().toInt())
            setRequestProperty("Content-Type", "application/octet-stream")
        }
        conn.use {
            it.outputStream.use { out -> file.inputStream().use { inp -> inp.copyTo(out, 32 * 1024) } }
            val code = it.responseCode
            (if (code in 200..299) it.inputStream else it.errorStream)?.use { s -> s.readBytes() }
            return code
        }
    }

    /** GET 取字节。读取失败返回 null。 */
    fun getBytes(url: String): ByteArray? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
        }
        return try {
            // A non-2xx status makes inputStream throw, so any error status, like any other
            // failure, returns null.
            conn.use { c -> c.inputStream.use { it.readBytes() } }
        } catch (e: Exception) {
            null
        }
    }

    /** 状态码和回包正文（非 2xx 读 errorStream）。 */
    private fun HttpURLConnection.reply(): Pair<Int, String> {
        val code = responseCode
        // errorStream can be null, in which case the body text becomes "".
        val stream = if (code in 200..299) inputStream else errorStream
        return code to (stream?.bufferedReader()?.use(BufferedReader::readText) ?: "")
    }

    /**
     * Local use that calls disconnect in finally, so the connection is released even when block
     * throws.
     */
    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T {
        try {
            return block(this)
        } finally {
            disconnect()
        }
    }

    /** org.json 无 map/filter，薄包一层；空数组或越界时返回空对象。 */
    class JSONArrayCompat(private val arr: JSONArray?) {
        /**
         * A null array counts as size 0.
         */
        fun size(): Int = arr?.length() ?: 0
        /**
         * A null array, an out-of-range index or a non-object element all yield a new empty
         * JSONObject, never null.
         */
        fun obj(i: Int): JSONObject = arr?.optJSONObject(i) ?: JSONObject()
    }
}
