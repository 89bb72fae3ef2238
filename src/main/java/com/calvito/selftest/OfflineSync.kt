/*
 * Pulls the offline samples stored on the ring through RingLink, keeps only those newer than a
 * per-type timestamp mark, uploads each one through Api, and keeps a readable summary with its
 * count and time. Marks and the last result live in SharedPreferences, so init must run before
 * syncing for them to be read or saved; without it every mark reads as 0 and every sample counts
 * as new. The running flag lets only one syncBlocking call upload at a time.
 */
package com.calvito.selftest

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.calvito.app.ble.RingLink

/**
 * 离线记录同步：从手环拉历史 → 过滤增量 → 上传。
 * 用 running 标志防并发，同步进行中再调用会直接返回提示。
 */
object OfflineSync {
    /** 人话描述 */
    @Volatile var lastSummary: String = "还没同步过"; private set
    @Volatile var lastAt: Long = 0L; private set
    @Volatile var lastCount: Int = 0; private set
    @Volatile var running: Boolean = false; private set

    private var sp: SharedPreferences? = null

    private val TYPE_UNIT = linkedMapOf(
        "HEART_RATE" to "bpm", "SPO2" to "%", "HRV" to "ms", "STRESS" to "score", "TEMP" to "C"
    )
    private val TYPE_LABEL = linkedMapOf(
        "HEART_RATE" to "心率", "SPO2" to "血氧", "HRV" to "HRV", "STRESS" to "压力", "TEMP" to "体温"
    )

    fun init(ctx: Context) {
        // Only the first call takes effect; later calls keep the preferences and values loaded the
        // first time.
        if (sp != null) return
        val prefs = ctx.applicationContext.getSharedPreferences("xc_ring_sync", Context.MODE_PRIVATE)
        sp = prefs
        lastAt = prefs.getLong("last_at", 0)
        lastCount = prefs.getInt("last_count", 0)
        lastSummary = (prefs.getString("last_summary", "") ?: "").ifBlank { "还没同步过" }
    }

    /**
     * Returns 0 when no mark is stored or init has not run, so every sample of that type counts as
     * newer.
     */
    private fun mark(type: String): Long = sp?.getLong("mark_$type", 0) ?: 0

    private fun saveMark(type: String, at: Long) {
        // Marks only move forward: with a mark of 1000, saving 900 changes nothing.
        if (at > mark(type)) sp?.edit()?.putLong("mark_$type", at)?.apply()
    }

    /** mac → 这台手环在服务端绑定的设备 id；没绑就顺手绑一下。取不到返回空串 */
    internal fun deviceIdFor(mac: String, name: String): String {
        if (mac.isEmpty()) return ""
        // Matches ble_mac case-insensitively and returns the first matching id, or an empty string
        // if none match.
        fun lookup(): String {
            val arr = Api.devicesAll()
            for (i in 0 until arr.size()) {
                val d = arr.obj(i)
                if (d.optString("ble_mac").equals(mac, ignoreCase = true)) return d.optString("id")
            }
            return ""
        }
        var id = lookup()
        if (id.isEmpty()) {
            // A failed bind is ignored; the second lookup decides the result.
            try { Api.deviceBind(mac, name) } catch (e: Exception) { /* 静默 */ }
            id = lookup()
        }
        return id
    }

    /** 同步一次，返回人话描述（可直接显示）。阻塞调用，别放主线程 */
    fun syncBlocking(force: Boolean = false): String {
        // These checks run before the running flag is taken, so they overwrite lastSummary even
        // while another sync is in progress.
        if (!RingLink.isLive()) { lastSummary = "手环没连上，等连上会自动同步"; return lastSummary }
        if (RingLink.measuring) { lastSummary = "正在测量，等这一轮测完再同步"; return lastSummary }
        // Checking and setting running under one lock lets only one caller get past this point.
        synchronized(this) {
            if (running) return "正在同步，稍等…"
            running = true
        }
        // Every return inside this try, including the early ones, passes through finally, which
        // clears running.
        return try {
            val mac = RingLink.address.ifEmpty { RingLink.boundMac() }
            val dev = deviceIdFor(mac, RingLink.deviceName)
            Log.d("XCSYNC", "mac=$mac dev=$dev 已连=${RingLink.isLive()}")
            if (dev.isEmpty()) {
                lastSummary = "这台手环还没登记进账号（先到「手环设置」连一次）"
                return lastSummary
            }
            val all = RingLink.readHistory()
            Log.d("XCSYNC", "读到离线样本 ${all.size} 条")
            val now = System.currentTimeMillis()
            if (all.isEmpty()) {
                lastSummary = "手环里没有离线记录（连着手环时它不会自己存）"
                lastAt = now; lastCount = 0; persist(0)
                return lastSummary
            }
            // With force set, marks are ignored: a sample at 900 with a mark of 1000 is uploaded
            // again only when force is true.
            val fresh = all.filter { force || it.at > mark(it.type) }
            if (fresh.isEmpty()) {
                lastSummary = "没有新的离线记录（${all.size} 条都已入库）"
                lastAt = now; lastCount = 0; persist(0)
                return lastSummary
            }
            var ok = 0; var bad = 0; var firstErr = ""
            val perType = LinkedHashMap<String, Int>()
            val failed = HashSet<String>()
            for (s in fresh) {
                // Types with no unit are skipped and counted as neither uploaded nor failed.
                val unit = TYPE_UNIT[s.type] ?: continue
                try {
                    Api.healthMetricAt(dev, s.type, s.value.toDouble(), unit, s.at, "DEVICE_TIMING")
                    ok++
                    perType[s.type] = (perType[s.type] ?: 0) + 1
                    // Samples come oldest first, so once one of a type fails its mark stays below
                    // it, and the next sync uploads it again.
                    if (s.type !in failed) saveMark(s.type, s.at)
                } catch (e: Exception) {
                    // Adding the type to failed stops any later sample of that type from moving
                    // its mark in this run.
                    bad++; failed += s.type; if (firstErr.isEmpty()) firstErr = e.message ?: "网络错误"
                }
            }
            Log.d("XCSYNC", "上传完成 ok=$ok fail=$bad firstErr=$firstErr")
            // Builds text such as "心率 3、血氧 2", in the order the types first uploaded successfully.
            val parts = perType.entries.joinToString("、") { "${TYPE_LABEL[it.key] ?: it.key} ${it.value}" }
            // With no successes the first error is shown; with some failures the summary gives
            // both counts.
            lastSummary = when {
                ok == 0 -> "离线记录没上传成功：" + (firstErr.ifEmpty { "服务端没接受" })
                bad > 0 -> "已同步 $ok 条离线记录（$parts），另有 $bad 条失败：$firstErr"
                else -> "已同步 $ok 条离线记录（$parts）"
            }
            lastCount = ok; lastAt = System.currentTimeMillis(); persist(ok)
            lastSummary
        } catch (e: Exception) {
            lastSummary = "同步失败：" + (e.message ?: "网络错误")
            lastSummary
        } finally {
            running = false
        }
    }

    /**
     * Does nothing if init has not run, so the summary is then lost on restart.
     */
    private fun persist(ok: Int) {
        sp?.edit()
            ?.putLong("last_at", lastAt)
            ?.putInt("last_count", ok)
            ?.putString("last_summary", lastSummary)
            ?.apply()
    }
}
