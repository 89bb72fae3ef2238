/*
 * Keeps one process-wide link to a ring through the BLE client SDK and exposes the ring's state as
 * volatile fields that the UI polls. The usual order is init first, then startScan and connect.
 * connect attaches listener objects to the connection, and fields with internal setters can be
 * written from elsewhere in the module. The blocking helpers send a command and then poll a field
 * or await a latch until a reply or a deadline, so they belong on a background thread. readHistory
 * and measureAll swap out the vital listeners for their own; they use the measuring and
 * historyBusy flags to stay out of each other's way and re-subscribe when they finish. The last
 * MAC, the preferred ring and the last battery level are kept in the "xc_ring" SharedPreferences.
 */
package com.calvito.app.ble

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.caltenex.ble.CRPBleClient
import com.caltenex.ble.conn.CRPBleConnection
import com.caltenex.ble.conn.CRPBleDevice
import com.caltenex.ble.conn.bean.CRPHeartRateInfo
import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener
import com.caltenex.ble.conn.type.CRPBloodOxygenType
import com.caltenex.ble.conn.type.CRPHistoryDay
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

/**
 * A singleton, so every caller shares one client, one device and one connection, and all the
 * fields below.
 */
object RingLink {

    /**
     * Used both by note() and by the direct Log.d calls.
     */
    private const val TAG = "XCRING"

    // —— 对外状态（界面轮询读这些）——————————————————————
    @Volatile var deviceName = ""; private set
    /**
     * Set by connect to the MAC it tried, whether or not the connection then succeeds.
     */
    @Volatile var address = ""; private set
    /**
     * connect sets this to true. It is cleared on failure, on the 15-second timeout and in
     * disconnect.
     */
    @Volatile var connecting = false; internal set
    @Volatile var connected = false; internal set
    @Volatile var recording = false; internal set
    /**
     * -1 means unknown. init restores it from "last_battery"; after that only setBattery changes
     * it, and only with values in 0..100.
     */
    @Volatile var battery = -1; private set
    @Volatile var firmware = ""; private set
    @Volatile var lastError = ""; internal set
    /**
     * -1 means no report; resetRecSeconds sets it back to -1.
     */
    @Volatile var recSeconds = -1; internal set       // 手环回传的已录时长
    /**
     * -1 also means "no reply yet". storageBlocking, clearRecordings, waitDiskWrite and
     * snapshotStorageBeforeRecord set it to -1, send a storage query, and poll until it turns
     * non-negative.
     */
    @Volatile var usedSpace = -1; internal set        // 本机存储已用（字节），对照录音前后判断有没有落盘
    @Volatile var totalSpace = -1; internal set
    @Volatile var fileCount = -1; internal set
    @Volatile var format = "-"; internal set
    @Volatile var rate = "-"; internal set
    @Volatile var bitrate = "-"; internal set
    @Volatile var channels = "-"; internal set
    @Volatile var nameLen = -1; internal set

    /**
     * In-memory copy of the "last_mac" preference. ensureConnected falls back to it when no
     * preferred ring is bound.
     */
    @Volatile private var lastMac = ""    // 记住的上次手环——自动重连靠它，所以落盘
    /**
     * Like the other live* values, -1 means no value. HR, SPO2, HRV and stress are set only
     * through setVital, after a range check.
     */
    @Volatile var liveHr = -1; private set
    @Volatile var liveSpo2 = -1; private set
    @Volatile var liveTemp = -1f; internal set
    @Volatile var liveStress = -1; private set
    @Volatile var liveHrv = -1; private set
    @Volatile var liveSbp = -1; internal set
    @Volatile var liveDbp = -1; internal set
    @Volatile var intervalHr = -1; internal set
    @Volatile var intervalSpo2 = -1; internal set
    @Volatile var intervalHrv = -1; internal set
    @Volatile var intervalStress = -1; internal set
    /**
     * Time of the latest value accepted by setVital. measureItem detects a fresh reply through the
     * per-item timestamps below, not through this one.
     */
    @Volatile var liveAt = 0L; internal set
    @Volatile var hrAt = 0L; private set
    @Volatile var spo2At = 0L; private set
    @Volatile var tempAt = 0L; internal set
    @Volatile var stressAt = 0L; private set
    @Volatile var hrvAt = 0L; private set
    @Volatile var bpAt = 0L; internal set
    /**
     * A value of 0 makes measureAll re-query the wear state, and it changes the reason shown for
     * items that got no reply.
     */
    @Volatile var wearing = -1; internal set    // 0 没戴，-1 未知
    /**
     * isNoInstantMode checks this string to decide whether measureAll skips the instant SpO2
     * measurement and reads device records instead.
     */
    @Volatile var boMode = ""; internal set     // 血氧上报模式，带 TIMING/SLEEP/NOT_SUPPORT 就不做即时测量
    @Volatile var tempMode = ""; internal set

    /**
     * Runs the connect-timeout runnable on the main looper.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * Bounded by note() to the newest 6 entries. Both note() and logLines() lock on it.
     */
    private val recentNotes = ArrayDeque<String>()       // 最近几条诊断，界面展示
    /**
     * Null until init. Until then prefs() returns null, so every preference read gives its default
     * and every write is dropped.
     */
    private var appCtx: Context? = null

    private fun prefs() = appCtx?.getSharedPreferences("xc_ring", Context.MODE_PRIVATE)
    /**
     * Returns a copy, so the UI can iterate it without holding the lock.
     */
    fun logLines(): List<String> = synchronized(recentNotes) { recentNotes.toList() }
    /**
     * Also writes to logcat, so each diagnostic appears in both places.
     */
    internal fun note(s: String) {
        Log.d(TAG, s)
        // Keeps only the 6 newest lines. Both the reader and the writer lock on recentNotes.
        synchronized(recentNotes) { recentNotes.addLast(s); while (recentNotes.size > 6) recentNotes.removeFirst() }
    }

    // 各项的合理区间，越界当成没测出来
    internal fun validVital(kind: String, v: Float, dia: Float = 0f): Boolean = when (kind) {
        "HR" -> v.toInt() in 30..220
        "SPO2" -> v.toInt() in 50..100
        "TEMP" -> v in 30f..45f
        "STRESS" -> v.toInt() in 1..100
        "HRV" -> v.toInt() in 1..200
        "BP" -> v.toInt() in 60..260 && dia.toInt() in 30..160
        else -> true
    }

    /**
     * Negative values are dropped without a log line. Out-of-range values are logged and dropped.
     * Only HR, SPO2, HRV and STRESS are stored here; any other valid key still updates liveAt and
     * is logged.
     */
    internal fun setVital(key: String, v: Int) {
        if (v < 0) return
        if (!validVital(key, v.toFloat())) {
            note("手环回的 $key=$v 不在合理区间，当成没测出来（未佩戴/信号不足）")
            return
        }
        val now = System.currentTimeMillis()
        when (key) {
            "HR" -> { liveHr = v; hrAt = now }
            "SPO2" -> { liveSpo2 = v; spo2At = now }
            "HRV" -> { liveHrv = v; hrvAt = now }
            "STRESS" -> { liveStress = v; stressAt = now }
        }
        liveAt = now
        note("手环推来 $key = $v")
    }

    /**
     * Returns at once once a client exists. If CRPBleClient.create throws, client stays null, so a
     * later init call tries again.
     */
    fun init(ctx: Context) {
        if (client != null) return
        appCtx = ctx.applicationContext
        // Must come after appCtx is set, because savedMac reads the preferences through it.
        lastMac = savedMac()
        if (lastMac.isNotEmpty()) note("记住上次的手环 $lastMac")
        battery = try { prefs()?.getInt("last_battery", -1) ?: -1 } catch (e: Throwable) { -1 }
        try {
            client = CRPBleClient.create(ctx.applicationContext)
            note("厂商 SDK 已就绪")
        } catch (e: Throwable) { lastError = "SDK 初始化失败：${e.message}"; note(lastError) }
    }

    /**
     * Any exception while reading, or a missing context, yields "", which callers treat as "no
     * saved ring".
     */
    fun savedMac(): String =
        try { prefs()?.getString("last_mac", "") ?: "" } catch (e: Throwable) { "" }

    private fun saveMac(mac: String) {
        try { prefs()?.edit()?.putString("last_mac", mac)?.apply() } catch (e: Throwable) {}
    }

    // 首选手环绑定
    fun boundMac(): String = try { prefs()?.getString("bound_mac", "") ?: "" } catch (e: Throwable) { "" }
    /**
     * Returns "" when nothing is bound or when init has not run.
     */
    fun boundName(): String = try { prefs()?.getString("bound_name", "") ?: "" } catch (e: Throwable) { "" }

    /**
     * Writes the preferred MAC, its name and last_mac in one edit, so the next reconnect targets
     * this ring. An empty MAC is ignored.
     */
    fun bindAsPreferred(mac: String, name: String) {
        if (mac.isEmpty()) return
        try {
            prefs()?.edit()?.putString("bound_mac", mac)?.putString("bound_name", name)
                ?.putString("last_mac", mac)?.apply()
        } catch (e: Throwable) {}
        lastMac = mac
        note("已把 ${name}($mac) 设为首选手环，以后优先连它")
    }

    /**
     * Leaves last_mac in place, so ensureConnected can still fall back to the last ring.
     */
    fun unbindPreferred() {
        try { prefs()?.edit()?.remove("bound_mac")?.remove("bound_name")?.apply() } catch (e: Throwable) {}
        note("已取消首选手环")
    }

    // 不清电量——电量单独存着
    fun forgetSaved() {
        // Clears last_mac and the binding but leaves last_battery.
        try { prefs()?.edit()?.remove("last_mac")?.remove("bound_mac")?.remove("bound_name")?.apply() } catch (e: Throwable) {}
        lastMac = ""
    }

    /**
     * Null until init succeeds; isReady reports exactly this.
     */
    private var client: CRPBleClient? = null
    private var device: CRPBleDevice? = null
    /**
     * Non-null after connect got a connection object; disconnect sets it back to null. Most
     * operations return early when it is null.
     */
    private var conn: CRPBleConnection? = null

    val isReady get() = client != null

    // 扫一次：有回调就立刻上报，12s 停
    fun startScan(onFound: (Found) -> Unit, onDone: () -> Unit) {
        // With no SDK, onDone is called synchronously so that the caller's scanning UI still ends.
        val c = client ?: run { lastError = "SDK 未初始化"; onDone(); return }
        lastError = ""
        // Cancels any earlier scan first, so only one scan runs at a time.
        try { c.cancelScan() } catch (e: Throwable) { note("取消旧扫描异常（已忽略）：${e.javaClass.simpleName}") }
        try {
            // The second argument is the scan length in milliseconds, matching the 12-second note.
            c.scanDevice(RingLinkScanCallback(onFound, onDone), 12_000)
            note("开始扫描 12 秒…")
        } catch (e: Throwable) {
            lastError = "扫描启动失败：${e.javaClass.simpleName}${e.message?.let { " $it" } ?: ""}"
            note(lastError)
            // onDone is guarded, so an exception from the caller's callback does not escape the
            // scan-failure path.
            runCatching { onDone() }
        }
    }

    fun stopScan() {
        runCatching { client?.cancelScan() }
    }

    /**
     * Order matters: stop scanning, drop the previous link, persist the MAC, get the device,
     * connect, bind the listeners, then arm the timeout. An exception inside the runCatching block
     * clears connecting and records lastError.
     */
    fun connect(mac: String) {
        val c = client ?: run { lastError = "SDK 未初始化"; return }
        c.cancelScan(); connecting = true; connected = false
        runCatching { device?.disconnect() }   // 换手环/重连前先断开上一条链路
        address = mac; lastMac = mac; saveMac(mac); note("连接 $mac …")
        runCatching {
            device = c.getBleDevice(mac) ?: error("SDK 没返回设备对象")
            // Reading the name can throw SecurityException when Bluetooth permission is missing.
            // Both that case and a null name give "".
            deviceName = try { device!!.name } catch (e: SecurityException) { "" } ?: ""
            conn = device!!.connect() ?: error("SDK 没返回连接对象")
            // Listeners are attached right after connect returns, so the connection-state
            // callbacks can reach them.
            bind(conn!!)
            note("正在建立 GATT 连接…")
            // 15 秒内没完成握手就放弃，免得界面一直转圈
            connectTimeout?.let { main.removeCallbacks(it) }
            // Acts only while the link is still connecting and not connected, so a late run after
            // success or after disconnect does nothing. Any earlier timer is removed first, so a
            // reconnect never leaves two timers.
            connectTimeout = Runnable {
                if (connecting && !connected) {
                    connecting = false
                    lastError = "连接超时：这台设备 15 秒内没有完成厂商协议握手（多半不是这支手环）"
                    note("连接超时，已断开 $mac")
                    runCatching { device?.disconnect() }
                }
            }
            main.postDelayed(connectTimeout!!, 15_000)
        }.onFailure { connecting = false; lastError = "连接失败：${it.message}"; note(lastError) }
    }

    internal var connectTimeout: Runnable? = null

    /**
     * Clears the flags locally without waiting for a state callback. A pending connect timeout
     * then does nothing, because connecting is already false.
     */
    fun disconnect() {
        runCatching { device?.disconnect() }
        connected = false; connecting = false; recording = false; conn = null
        note("已断开")
    }

    // 链路断了就自己去重连，在超时内等它恢复
    fun ensureConnected(timeoutMs: Long = 15_000): Boolean {
        // isLive needs both a connection object and a device that reports connected.
        if (isLive()) return true
        // Picks the bound MAC first, then lastMac, then address. Example: bound "" and lastMac
        // "AA" gives "AA".
        val mac = boundMac().ifEmpty { if (lastMac.isEmpty()) address else lastMac }
        if (mac.isEmpty()) {
            lastError = "还没连过手环，先去「手环设置 → 蓝牙直连」连一台"
            return false
        }
        // If connected is still true but isLive failed, no new connect is started; the loop below
        // only waits for conn.
        if (!connected) {
            note("链路已断，重连 $mac …")
            connect(mac)
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls every 200 ms. An interrupt returns false at once.
        while (System.currentTimeMillis() < deadline) {
            if (connected && conn != null) { note("重连成功"); return true }
            try { Thread.sleep(200) } catch (e: InterruptedException) { return false }
        }
        lastError = "重连超时（${timeoutMs / 1000} 秒）：手环可能在充电/关机/被别人连着"
        note(lastError)
        return false
    }

    // —— 存储概览 ———————————————
    // 阻塞拿一次：等 usedSpace 回来（≤waitSec），显示给界面。没连上或超时返回 null。
    fun storageBlocking(waitSec: Long = 6): String? {
        // Blocks for up to waitSec seconds. It returns null when there is no connection, when the
        // query throws, or when no reply arrives in time.
        val c = conn ?: return null
        // Resetting the sentinels makes the loop wait for this query's reply, not an old value.
        usedSpace = -1; totalSpace = -1; fileCount = -1
        runCatching { c.queryRecordingStorageInfo() }.onFailure { return null }
        val deadline = System.currentTimeMillis() + waitSec * 1000
        while (System.currentTimeMillis() < deadline) {
            if (usedSpace >= 0) return "已用 $usedSpace / 共 $totalSpace 字节 · $fileCount 个文件"
            try { Thread.sleep(150) } catch (e: InterruptedException) { break }
        }
        return null
    }

    /**
     * A one-shot hook for the file-list reply. A blocking caller sets it before querying and
     * clears it afterwards, so only one waiter is served at a time; a second caller would replace
     * the first.
     */
    @Volatile internal var fileLatchCb: ((List<String>) -> Unit)? = null

    // 阻塞拿文件列表：返回空列表 = 没有或没连上。
    fun fileListBlocking(waitSec: Long = 8): List<String> {
        // On a timeout it returns whatever was set, which is the empty default unless the reply
        // came.
        val c = conn ?: return emptyList()
        val latch = CountDownLatch(1)
        val out = AtomicReference<List<String>>(emptyList())
        fileLatchCb = { files -> out.set(files); latch.countDown() }
        runCatching { c.queryRecordingFileList() }.onFailure { fileLatchCb = null; return emptyList() }
        latch.await(waitSec, TimeUnit.SECONDS)
        fileLatchCb = null
        return out.get()
    }

    // 删掉手环里全部录音文件。返回清空后剩几个；-1 = 下发失败/没连上/没回包。
    fun clearRecordings(): Int {
        // Blocks for about 2.5 s plus up to 6 s of polling.
        val c = conn ?: return -1
        // Used only in the log line. It holds the last value known before the delete.
        val before = usedSpace
        runCatching { c.deleteAllRecordingFiles() }.onFailure { lastError = "清空失败：${it.message}"; return -1 }
        // 删是异步的，等一会儿再问容量
        runCatching { Thread.sleep(2500) }
        // Resets the sentinels so the poll below waits for the storage reply that follows the
        // delete.
        usedSpace = -1; fileCount = -1
        runCatching { c.queryRecordingStorageInfo() }
        val deadline = System.currentTimeMillis() + 6000
        // If no reply comes within 6 s, fileCount stays -1 and is returned as the failure value.
        while (System.currentTimeMillis() < deadline && usedSpace < 0) {
            runCatching { Thread.sleep(150) }
        }
        note("清空后 已用 $usedSpace（原 $before）/ 文件 $fileCount 个")
        return fileCount
    }

    /**
     * minutes must be positive. TEMP ignores it, because enableTimingTemp takes no interval. An
     * unknown kind returns false from inside the try.
     */
    fun setAutoInterval(kind: String, minutes: Int): Boolean {
        val c = conn ?: run { lastError = "手环没连上，先到「手环设置」连一台"; return false }
        if (minutes <= 0) { lastError = "间隔要大于 0 分钟"; return false }
        return try {
            when (kind) {
                "STRESS" -> c.enableTimingStress(minutes)
                "HR" -> c.enableTimingHeartRate(minutes)
                "HRV" -> c.enableTimingHrv(minutes)
                "SPO2" -> c.enableTimingBloodOxygen(minutes)
                "TEMP" -> c.enableTimingTemp()
                else -> { lastError = "这台手环没有「$kind」的定时测量"; return false }
            }
            note("已下发：$kind 每 $minutes 分钟自动测一次")
            true
        } catch (e: Throwable) {
            lastError = "写入手环失败：${e.message ?: e.javaClass.simpleName}"
            false
        }
    }

    /**
     * Mirrors setAutoInterval: same kinds, same connection check and same error text, but there is
     * no interval.
     */
    fun stopAutoInterval(kind: String): Boolean {
        val c = conn ?: run { lastError = "手环没连上"; return false }
        return try {
            when (kind) {
                "STRESS" -> c.disableTimingStress()
                "HR" -> c.disableTimingHeartRate()
                "HRV" -> c.disableTimingHrv()
                "SPO2" -> c.disableTimingBloodOxygen()
                "TEMP" -> c.disableTimingTemp()
                else -> { lastError = "这台手环没有「$kind」的定时测量"; return false }
            }
            note("已下发：关掉 $kind 的自动测量")
            true
        } catch (e: Throwable) {
            lastError = "写入手环失败：${e.message ?: e.javaClass.simpleName}"
            false
        }
    }

    // 长效体测订阅：手环推来的即时值都走这里
    private fun subscribeVitals(c: CRPBleConnection) {
        // Covers every vital listener that historyOne, readHistoryInner and measureAll replace.
        // Those methods call it again so that live pushes resume.
        c.setHeartRateChangeListener(RingLinkHeartRateListener())
        c.setBloodOxygenChangeListener(RingLinkBloodOxygenListener())
        c.setTempChangeListener(RingLinkTempListener())
        c.setStressChangeListener(RingLinkStressListener())
        c.setHrvChangeListener(RingLinkHrvListener())
        c.setBloodPressureListener(RingLinkBloodPressureListener())
        c.setWearStateChangeListener(RingLinkWearListener())
    }

    /**
     * Called by connect on each new connection object.
     */
    private fun bind(c: CRPBleConnection) {
        c.setConnectionStateListener(RingLinkConnectionStateListener())
        c.setBatteryListener(RingLinkBatteryListener())
        // This registration is the only one wrapped here. An exception from any other setter ends
        // connect through its onFailure branch.
        runCatching { c.setCommandResponseTimeoutListener(RingLinkCommandTimeoutListener()) }
        subscribeVitals(c)
        c.setRecordingListener(RingLinkRecordingListener())
    }

    /**
     * Only 0..100 is stored and persisted; init reads the persisted value back on the next start.
     * how labels the source in the log.
     */
    internal fun setBattery(v: Int, how: String) {
        if (v !in 0..100) {
            note("电量回报越界：$v（$how），已忽略")
            Log.d(TAG, "battery out of range: $v ($how)")
            return
        }
        battery = v
        runCatching { prefs()?.edit()?.putInt("last_battery", v)?.apply() }
        note("电量 $v%（$how）")
        Log.d(TAG, "battery=$v ($how)")
    }

    // 连上后跑一遍：电量、固件、对时、佩戴检测、各项模式与录音状态
    internal fun queryProfile() {
        // Each query is wrapped on its own, so one failure does not skip the rest. Their results
        // come back through the listeners, not from these calls.
        val c = conn ?: return
        runCatching { c.queryBattery() }
        // Stores "" when the firmware reply is null.
        runCatching { c.queryFirmwareVersion { v -> firmware = v ?: ""; note("固件 ${v ?: "-"}") } }
        runCatching { c.syncTime() }
        runCatching { c.startWearThreshold() }       // 开佩戴检测
        runCatching { c.queryTestWearState() }
        runCatching { c.querySupportBloodOxygenType() }  // 支持的血氧上报模式
        runCatching { c.queryTimingTempState() }
        runCatching { c.queryTimingHeartRateState() }
        runCatching { c.queryTimingBloodOxygenState() }
        runCatching { c.queryTimingHrvState() }
        runCatching { c.queryTimingStressState() }
        runCatching { c.queryRecordingState() }
        runCatching { c.queryRecordingStorageInfo() }
        runCatching { c.enabelShutter(true) }
    }

    // 单项即时测量：下发、等回包，停了之后再多等一会儿
    private fun measureItem(onStep: (String) -> Unit, retrySec: Long, name: String,
                            lastAt: () -> Long, start: () -> Unit, stop: () -> Unit,
                            perItemSec: Long): Boolean {
        // Reports progress before the item's start command is sent.
        onStep("测${name}…")
        // t0 is the item's timestamp before starting. Only a newer timestamp counts as a reply
        // from this run.
        val t0 = lastAt(); val start0 = System.currentTimeMillis()
        runCatching { start() }.onFailure { note("$name 下发失败 ${it.message}") }
        // Waits perItemSec for a fresh value, sends stop, then waits retrySec more, because a
        // reply can still come after stop. Example: heart rate with 35 and 6 can take up to about
        // 41 s.
        var ok = waitFresh(lastAt, t0, perItemSec)
        runCatching { stop() }
        if (!ok) ok = waitFresh(lastAt, t0, retrySec)
        note("$name -> ${if (ok) "有回传" else "没回包"}（${(System.currentTimeMillis()-start0)/1000} 秒）")
        return ok
    }

    /**
     * Examples: a mode containing "TIMING" returns true; an empty mode returns false, so an
     * unknown mode still gets an instant attempt.
     */
    private fun isNoInstantMode(mode: String) =
        mode.isNotEmpty() && (mode.contains("SLEEP") || mode.contains("TIMING") || mode.contains("NOT_SUPPORT"))

    // 等到时间戳比 t0 新，最多 secs 秒
    private fun waitFresh(lastAt: () -> Long, t0: Long, secs: Long): Boolean {
        // Polls every 200 ms. On interrupt, or at the deadline, it returns the result of one last
        // check.
        val dl = System.currentTimeMillis() + secs * 1000
        while (System.currentTimeMillis() < dl) {
            if (lastAt() > t0) return true
            try { Thread.sleep(200) } catch (e: InterruptedException) { return lastAt() > t0 }
        }
        return lastAt() > t0
    }

    // 从设备记录取该项最近一条。返回 -1f 表示设备记录也没有
    private fun historyOne(type: String, waitSec: Long = 4): Float {
        // Installs a one-off listener for the given label, sends the matching history query and
        // waits up to waitSec seconds. It returns -1 for no connection, an unknown label or no
        // reply. It replaces the live listener, so the caller must call subscribeVitals
        // afterwards.
        val c = conn ?: return -1f
        // Shared with the listener, which writes the value and releases the latch.
        val out = Ref.FloatRef(); out.element = -1f
        val latch = CountDownLatch(1)
        // The keys are the same Chinese labels that measureAll puts in its pending list.
        when (type) {
            "心率" -> runCatching {
                c.setHeartRateChangeListener(RingLinkHeartRateHistoryListener(out, latch))
                c.queryHistoryHeartRate()
            }
            "血氧" -> runCatching {
                c.setBloodOxygenChangeListener(RingLinkBloodOxygenHistoryListener(out, latch))
                c.queryHistoryBloodOxygen()
            }
            "体温" -> runCatching {
                c.setTempChangeListener(RingLinkTempHistoryListener(out, latch))
                c.queryHistoryTemp(CRPHistoryDay.TODAY)
            }
            "HRV" -> runCatching {
                c.setHrvChangeListener(RingLinkHrvHistoryListener(out, latch))
                c.queryHistoryHrv()
            }
            "压力" -> runCatching {
                c.setStressChangeListener(RingLinkStressHistoryListener(out, latch))
                c.queryHistoryStress()
            }
        }
        // A timeout and an empty reply look the same here: out keeps -1.
        latch.await(waitSec, TimeUnit.SECONDS)
        note("设备记录[$type] -> ${if (out.element > 0) out.element.toString() else "空"}")
        return out.element
    }

    // 设备记录的时间可能是秒或毫秒，Date 优先，统一成毫秒
    internal fun msOf(date: Date?, raw: Long): Long {
        // The Date wins over the raw value. Example: raw 1_000_000 is below the limit, so it is
        // taken as seconds and becomes 1_000_000_000 ms; raw 200_000_000_000 is kept as ms. A
        // value of 0 or less gives 0, which falls outside any fromMs..now window.
        val ms = date?.time ?: raw
        if (ms <= 0) return 0
        return if (ms < 100_000_000_000L) ms * 1000 else ms   // 秒 -> 毫秒
    }

    // 读离线记录；正在测量时不读，免得抢监听
    @Throws(InterruptedException::class)
    fun readHistory(daysBack: Int = 7, perTypeCap: Int = 400): List<Hist> {
        // Refuses to run without a live link, and also while measureAll runs, since both replace
        // the same listeners.
        if (!isLive()) { lastError = "手环没连上，读不到离线记录"; return emptyList() }
        if (measuring) {
            note("正在测量，这一轮先不读离线记录")
            return emptyList()
        }
        // measureAll waits on this flag. The finally block clears it even when an exception is
        // thrown.
        historyBusy = true
        try { return readHistoryInner(daysBack, perTypeCap) } finally { historyBusy = false }
    }

    @Throws(InterruptedException::class)
    private fun readHistoryInner(daysBack: Int, perTypeCap: Int): List<Hist> {
        // Reads heart rate, SpO2, stress and HRV in turn, each with a 5 s wait for the full
        // history and then a 6 s wait for today's timing records. Temperature is then read day by
        // day. The method re-subscribes the live listeners, keeps the newest perTypeCap samples
        // per type and sorts them by time.
        val c = conn ?: return emptyList()
        val now = System.currentTimeMillis()
        // Example: daysBack 7 gives now minus 604,800,000 ms. Samples outside fromMs..now are
        // dropped.
        val fromMs = now - daysBack * 86_400_000L
        val out = ArrayList<Hist>()
        note("开始读离线记录（近 $daysBack 天）…")
        // Captured once, so every day start below is measured from the same moment.
        val cal = Calendar.getInstance()


        // 心率：先要全量历史，没回包再查今日定时记录（起点 + 间隔铺开）
        run {
            // Only for the summary log line.
            var sawHistory = false
            // One count, so whichever reply arrives first releases the wait: the full history or
            // today's timing list.
            val latch = CountDownLatch(1)
            runCatching {
                c.setHeartRateChangeListener(object : CRPHeartRateChangeListener {
                    override fun onHeartRate(v: Int) {}
                    override fun onRealtimeHeartRate(v: Int) {}
                    override fun onTimingInterval(minutes: Int) {}
                    override fun onTimingHeartRate(info: CRPHeartRateInfo?) {
                        if (info == null) return
                        val list = info.hrList ?: return
                        // The start time goes through msOf, so seconds and milliseconds are both
                        // accepted.
                        val start = msOf(null, info.startTime.toLong())
                        // An interval of 0 or less falls back to 5 minutes. Example: start S with
                        // a 10-minute interval puts index 3 at S plus 30 minutes.
                        val iv = (if (info.timeInterval > 0) info.timeInterval else 5) * 60_000L
                        note("今日定时心率 ${list.size} 条，起点 ${if (start > 0) start else "未知"}，间隔 ${info.timeInterval} 分")
                        // With an unknown start, the latch is not released here, so the wait runs
                        // to its timeout.
                        if (start <= 0) return
                        list.forEachIndexed { i, hr ->
                            val at = start + i * iv
                            if (at in fromMs..now && validVital("HR", hr.toFloat())) out.add(Hist("HEART_RATE", hr.toFloat(), at))
                        }
                        latch.countDown()
                    }
                    override fun onHistoryHeartRate(list: MutableList<CRPHistoryHeartRateInfo>?) {
                        // A null list counts as an empty reply and still releases the latch.
                        val all = list ?: emptyList<CRPHistoryHeartRateInfo>()
                        sawHistory = true
                        note("心率历史回包 ${all.size} 条" + (all.lastOrNull()?.let { "，末条 hr=${it.hr} raw=${it.getRawTime()} date=${it.getDate()?.time}" } ?: ""))
                        all.forEach { r ->
                            val at = msOf(r.getDate(), r.getRawTime().toLong())
                            if (at in fromMs..now && validVital("HR", r.hr.toFloat())) out.add(Hist("HEART_RATE", r.hr.toFloat(), at))
                        }
                        latch.countDown()
                    }
                })
                c.queryHistoryHeartRate()
            }
            // On timeout it falls back to today's timing records and waits up to 6 s more; the
            // latch may still be released by a late history reply.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                note("心率历史 8 秒无回包，改查今日定时心率")
                runCatching { c.queryHistoryTimingHeartRate(dayOf(0)) }
                latch.await(6, TimeUnit.SECONDS)
            }
            note("心率：历史回包=$sawHistory，累计样本 ${out.count { it.type == "HEART_RATE" }} 条")
        }

        // 血氧
        run {
            val latch = CountDownLatch(1)
            runCatching {
                c.setBloodOxygenChangeListener(object : CRPBloodOxygenChangeListener {
                    override fun onSupportBloodOxygenType(v: CRPBloodOxygenType?) {}
                    override fun onBloodOxygen(v: Int) {}
                    override fun onTimingInterval(minutes: Int) {}
                    override fun onTimingBloodOxygen(info: CRPTimingBloodOxygenInfo?) {
                        if (info == null) return
                        // The day index comes from the reply itself, so slots are placed on the
                        // day the ring reports.
                        addSlots(fromMs, now, out, cal, "SPO2", "血氧", dayIndex(info.historyDay), info.list)
                        latch.countDown()
                    }
                    override fun onHistoryBloodOxygen(list: MutableList<CRPHistoryBloodOxygenInfo>?) {
                        val all = list ?: emptyList()
                        note("血氧历史回包 ${all.size} 条")
                        all.forEach { r ->
                            val at = msOf(r.getDate(), r.getRawTime().toLong())
                            if (at in fromMs..now && validVital("SPO2", r.bo.toFloat())) out.add(Hist("SPO2", r.bo.toFloat(), at))
                        }
                        latch.countDown()
                    }
                })
                c.queryHistoryBloodOxygen()
            }
            if (!latch.await(5, TimeUnit.SECONDS)) {
                note("血氧历史 8 秒无回包，改查今日定时血氧")
                runCatching { c.queryHistoryTimingBloodOxygen(dayOf(0)) }
                latch.await(6, TimeUnit.SECONDS)
            }
            note("血氧：累计样本 ${out.count { it.type == "SPO2" }} 条")
        }

        // 压力
        run {
            val latch = CountDownLatch(1)
            runCatching {
                // The stress and HRV listeners get the window, the output list, the calendar and
                // this object, so they can place samples through this object's methods.
                c.setStressChangeListener(RingLinkReadHistoryStressListener(latch, fromMs, now, out, cal, this@RingLink))
                c.queryHistoryStress()
            }
            if (!latch.await(5, TimeUnit.SECONDS)) {
                note("压力历史 8 秒无回包，改查今日定时压力")
                runCatching { c.queryHistoryTimingStress(dayOf(0)) }
                latch.await(6, TimeUnit.SECONDS)
            }
            note("压力：累计样本 ${out.count { it.type == "STRESS" }} 条")
        }
        // HRV
        run {
            val latch = CountDownLatch(1)
            runCatching {
                c.setHrvChangeListener(RingLinkReadHistoryHrvListener(latch, fromMs, now, out, cal, this@RingLink))
                c.queryHistoryHrv()
            }
            if (!latch.await(5, TimeUnit.SECONDS)) {
                note("HRV 历史 8 秒无回包，改查今日定时 HRV")
                runCatching { c.queryHistoryTimingHrv(dayOf(0)) }
                latch.await(6, TimeUnit.SECONDS)
            }
            note("HRV：累计样本 ${out.count { it.type == "HRV" }} 条")
        }

        // 体温：按天查，每天零点起 5 分钟一槽（SDK 按 5 分钟截到此刻）；今天就不通则跳过其余日期
        val maxD = minOf(daysBack, 6)
        if (maxD >= 0) for (d in 0..maxD) {
            val day = dayOf(d)
            val latch = CountDownLatch(1)
            // Filled by the listener with that day's list of 5-minute readings.
            val box = Ref.ObjectRef<List<Float?>?>()
            runCatching {
                c.setTempChangeListener(RingLinkReadHistoryTempListener(day, box, latch))
                c.queryHistoryTemp(day)
            }
            // Only a silent day 0 stops the loop. Later silent days go on with an empty list.
            if (!latch.await(6, TimeUnit.SECONDS)) {
                note("体温历史（第 $d 天）6 秒无回包")
                if (d == 0) { note("体温历史整体不通，跳过其余日期"); break }
            }
            val pts = box.element ?: emptyList()
            val dayStart = dayStartOf(cal, d)
            var ok = 0
            // Today's list holds null for the slots not yet reached.
            pts.forEachIndexed { i, t ->
                val at = dayStart + i * 5L * 60_000
                // Example: index 12 lands at 01:00 on that day. Null, out-of-window or
                // out-of-range readings are skipped.
                if (t != null && at in fromMs..now && validVital("TEMP", t, 0f)) { out.add(Hist("TEMP", t, at)); ok++ }
            }
            if (pts.isNotEmpty()) note("体温（第 $d 天）${pts.size} 条 -> 落位 $ok 条")
        }

        // Must come after every section above, since each one swapped a listener.
        subscribeVitals(c)           // 读历史换了监听，把长效订阅重新挂回去
        // 每种留最新 perTypeCap 条
        val kept = ArrayList<Hist>()
        // The order is fixed, and a type not in this list is not returned.
        for (t in listOf("HEART_RATE", "SPO2", "STRESS", "HRV", "TEMP")) {
            var part = out.filter { it.type == t }.sortedBy { it.at }
            // Keeps the newest entries. Example: 500 samples with a cap of 400 drops the oldest
            // 100.
            if (part.size > perTypeCap) part = part.subList(part.size - perTypeCap, part.size)
            kept.addAll(part)
        }
        // Merges the per-type lists into one timeline.
        kept.sortBy { it.at }
        note("离线记录读出 ${kept.size} 条：" +
            listOf("HEART_RATE", "SPO2", "STRESS", "HRV", "TEMP")
                .joinToString("、") { "$it ${kept.count { h -> h.type == it }}" })
        return kept
    }

    // 定时记录：按天零点起每半小时一槽落位（HRV、压力的定时记录每天 48 个）；血氧的定时记录是每 5 分钟一个（SDK 也按 5 分钟截到此刻）
    internal fun addSlots(fromMs: Long, now: Long, out: ArrayList<Hist>, cal: Calendar,
                                          type: String, label: String, day: Int, arr: List<Int>?) {
        // A null list counts as empty. Slots are 5 minutes for SPO2 and 30 minutes for every other
        // type. Example: stress on day 1, index 3, lands at 01:30 yesterday. Values of 0 or less
        // are skipped even where validVital would allow them.
        val a = arr ?: emptyList()
        val start = dayStartOf(cal, day)
        val slotMs = (if (type == "SPO2") 5L else 30L) * 60_000
        var ok = 0
        a.forEachIndexed { i, v ->
            val at = start + i * slotMs
            val fv = v.toFloat()
            if (at in fromMs..now && fv > 0 && validVital(type, fv)) {
                out.add(Hist(type, fv, at)); ok++
            }
        }
        note("$label 定时记录 ${a.size} 条 -> 落位 $ok 条（第 $day 天）")
    }

    // cal 那天往前 ago 天的零点
    private fun dayStartOf(cal: Calendar, ago: Int): Long = Calendar.getInstance().apply {
        // Copies cal's time, truncates it to local midnight, then steps back ago days. Stepping
        // back through DAY_OF_YEAR lets Calendar handle month and year boundaries.
        timeInMillis = cal.timeInMillis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DAY_OF_YEAR, -ago)
    }.timeInMillis

    /**
     * Any value outside 0..5, negatives included, maps to DAYS_AGO_6.
     */
    private fun dayOf(ago: Int): CRPHistoryDay = when (ago) {
        0 -> CRPHistoryDay.TODAY; 1 -> CRPHistoryDay.YESTERDAY
        2 -> CRPHistoryDay.DAYS_AGO_2; 3 -> CRPHistoryDay.DAYS_AGO_3
        4 -> CRPHistoryDay.DAYS_AGO_4; 5 -> CRPHistoryDay.DAYS_AGO_5
        else -> CRPHistoryDay.DAYS_AGO_6
    }

    /**
     * Reverses dayOf for 0..6. A null value or TODAY gives 0.
     */
    internal fun dayIndex(d: CRPHistoryDay?): Int = when (d) {
        CRPHistoryDay.YESTERDAY -> 1; CRPHistoryDay.DAYS_AGO_2 -> 2
        CRPHistoryDay.DAYS_AGO_3 -> 3; CRPHistoryDay.DAYS_AGO_4 -> 4
        CRPHistoryDay.DAYS_AGO_5 -> 5; CRPHistoryDay.DAYS_AGO_6 -> 6
        else -> 0
    }

    /**
     * Only startRecording writes it, and only to true.
     */
    @Volatile var diskMode = true; private set
    /**
     * -1 means the snapshot got no reply, so waitDiskWrite can never report growth.
     */
    @Volatile private var usedBefore = -1
    /**
     * startRecording sets this and streamBytes back to 0.
     */
    @Volatile internal var streamPackets = 0
    @Volatile internal var streamBytes = 0
    /**
     * startStreamCapture resets it to 5.
     */
    @Volatile internal var hexLeft = 5
    /**
     * stopAndFetch sets it to learn when the recording state reaches "NONE" and clears it
     * afterwards.
     */
    @Volatile internal var stateCb: ((String, Int) -> Unit)? = null
    /**
     * Non-null only between startStreamCapture and stopStreamCapture.
     */
    @Volatile internal var rawOut: FileOutputStream? = null
    @Volatile private var rawFile: File? = null
    /**
     * Reset to 0 when a capture starts, and read for the final log line.
     */
    @Volatile var rawBytes = 0L; internal set

    /**
     * Blocks for up to about 3.3 s: a 3 s storage snapshot plus a 300 ms pause. Setup failures are
     * only logged; only an exception from c.startRecording reports failure.
     */
    fun startRecording(): Boolean {
        val c = conn ?: return false
        if (!isLive()) return false
        return runCatching {
            streamPackets = 0; streamBytes = 0
            diskMode = true
            // 录前记住当前存储已用字节，停录后比对判断有没有真落盘
            snapshotStorageBeforeRecord()
            try { c.setRecordingConfig(true, 60) } catch (e: Throwable) { Log.d(TAG, "setRecordingConfig 失败 ${e.message}") }
            // 关掉实时流，录到本机存储
            try { c.enableRecordingStream(false) } catch (e: Throwable) { Log.d(TAG, "enableRecordingStream(false) 失败 ${e.message}") }
            try { c.queryRecordingStreamState() } catch (e: Throwable) { Log.d(TAG, "queryRecordingStreamState 失败 ${e.message}") }
            try { c.queryRecordingState() } catch (e: Throwable) { Log.d(TAG, "queryRecordingState 失败 ${e.message}") }
            try { Thread.sleep(300) } catch (e: InterruptedException) {}
            c.startRecording()
            recording = true
            note("已下发 START_RECORD（实时流已关，录到本机存储）")
            Log.d(TAG, "startRecording 已下发 diskMode=true streamClosed")
            true
        }.getOrElse {
            lastError = "下发录音失败：${it.message}"; note(lastError)
            Log.d(TAG, "startRecording 异常 ${it.message}")
            false
        }
    }

    /**
     * Lets the caller discard a stale duration before the next recording.
     */
    fun resetRecSeconds() { recSeconds = -1 }

    /**
     * Stops the recording and closes the stream but downloads nothing. recording is cleared even
     * if the commands fail.
     */
    fun cancelRecording() {
        val c = conn ?: return
        runCatching { c.stopRecording() }
        runCatching { c.enableRecordingStream(false) }
        runCatching { c.queryRecordingFileList() }
        recording = false; note("已取消本次录音")
    }

    // 只停录音、不拿文件
    fun stopOnly(): Boolean {
        // recording is cleared before the command is sent, so it stays false even when stopping
        // fails.
        val c = conn ?: return false
        recording = false
        return try {
            c.stopRecording()
            runCatching { c.enableRecordingStream(false) }
            note("已下发 STOP_RECORD（仅停止）")
            Log.d(TAG, "stopOnly 已下发")
            true
        } catch (e: Throwable) {
            lastError = "停止失败：${e.message}"; note(lastError); false
        }
    }

    /**
     * Any exception counts as not live.
     */
    fun isLive(): Boolean = try { conn != null && device?.isConnected == true }
        catch (e: Throwable) { false }

    // 停录后等落盘、查文件列表、下载最新一个文件
    fun stopAndFetch(): File? {
        // Blocks for a long time. It waits up to 8 s for the stop report, about 40 s for the disk
        // write, up to five 8 s file-list queries with 3 s gaps, and up to 180 s for the download,
        // which is roughly 280 s in the worst case.
        val c = conn ?: run { lastError = "手环未连接"; return null }
        if (!isLive()) { lastError = "手环未连接"; return null }
        val latch = CountDownLatch(1)
        // Written by the state callback and read after the latch, for the log line only.
        var reportedSec = 0
        // The callback releases the latch when the ring reports state "NONE", and keeps any
        // positive duration it reports.
        stateCb = { st, sec ->
            if (sec > 0) reportedSec = sec
            if (st == "NONE") latch.countDown()
        }
        try {
            c.stopRecording()
            note("已下发 STOP_RECORD")
            Log.d(TAG, "stopRecording 已下发，等手环回报停止…")
        } catch (e: Throwable) {
            stateCb = null
            lastError = "停止录音失败：${e.message}"
            note(lastError)
            return null
        }
        // Cleared only after the stop command was sent without an exception.
        recording = false
        val stopped = latch.await(8, TimeUnit.SECONDS)
        stateCb = null
        note(if (stopped) "手环已停止录音（固件报 ${reportedSec}s）" else "没等到停止回报，仍然去查文件")
        // A false result only sets a warning; the file lookup still runs.
        val grown = waitDiskWrite(40_000)
        Log.d(TAG, "落盘检查 grown=$grown usedBefore=$usedBefore used=$usedSpace")
        if (!grown) {
            lastError = "手环没有把这段写到本机存储（录音前 $usedBefore 字节，现在 $usedSpace 字节）"
            note(lastError)
        }
        var files: List<String> = emptyList()
        // Retries because the file may appear in the list only some time after the write.
        for (attempt in 1..5) {
            val listLatch = CountDownLatch(1)
            val got = AtomicReference<List<String>>(emptyList())
            fileLatchCb = { list -> got.set(list); listLatch.countDown() }
            try {
                c.queryRecordingFileList()
            } catch (e: Throwable) {
                fileLatchCb = null
                lastError = "取文件列表失败：${e.message}"
                return null
            }
            listLatch.await(8, TimeUnit.SECONDS)
            fileLatchCb = null
            files = got.get()
            Log.d(TAG, "第 $attempt 次查文件列表 -> $files")
            if (files.isNotEmpty()) break
            if (attempt < 5) {
                note("还没看到文件，3 秒后再查（第 $attempt 次）")
                try { Thread.sleep(3000) } catch (e: InterruptedException) {}
            }
        }
        if (files.isEmpty()) {
            if (lastError.isEmpty()) lastError = "手环存储里查不到录音文件（固件可能没落盘）"
            note(lastError)
            return null
        }
        // Picks the name with the largest digit run. Example: "a12.wav" wins over "a9.wav".
        val name = files.maxByOrNull { fileNameTime(it) } ?: files.last()
        note("取最新文件 $name")
        val doneLatch = CountDownLatch(1)
        val pathRef = AtomicReference<String?>(null)
        val errRef = AtomicReference<String?>(null)
        // The listener stores the downloaded path or an error and then releases doneLatch.
        c.downloadRecordingFile(name, RingLinkFetchListener(pathRef, doneLatch, errRef))
        doneLatch.await(180, TimeUnit.SECONDS)
        // Replaces any earlier warning, such as the disk-write one, with the download error or
        // with "".
        lastError = errRef.get() ?: ""
        val path = pathRef.get() ?: run {
            if (lastError.isEmpty()) lastError = "下载 180 秒没完成"
            return null
        }
        var file = File(path)
        Log.d(TAG, "下载落地 ${file.absolutePath} exists=${file.exists()} size=${file.length()}")
        // 挪到应用自己的 ring 目录
        val dir = appCtx?.getExternalFilesDir("ring") ?: file.parentFile
        if (dir != null) {
            try {
                // Copies with overwrite and keeps the original. If the copy fails, the original
                // file is returned.
                if (file.parentFile?.absolutePath != dir.absolutePath) {
                    dir.mkdirs()
                    val dst = File(dir, file.name)
                    file.copyTo(dst, true)
                    file = dst
                }
            } catch (e: Throwable) {}
        }
        return file
    }

    // 文件名里的数字串当时间排序，取不到为 -1
    private fun fileNameTime(n: String): Long =
        n.substringBeforeLast('.').filter { it.isDigit() }.toLongOrNull() ?: -1L

    // 反复问存储：比录音前涨了 512 字节以上且连续两次不变，才算写完
    private fun waitDiskWrite(timeoutMs: Long): Boolean {
        // Each round resets usedSpace, queries, waits up to 2.5 s for the reply, then sleeps 500
        // ms. It needs growth above base plus 512 and three equal readings in a row. Example: base
        // 1000 and readings 5000, 8000, 8000, 8000 give stable 0, 0, 1, 2, and it returns true on
        // the fourth. At the deadline it returns grown.
        val c = conn ?: return false
        val base = usedBefore
        val deadline = System.currentTimeMillis() + timeoutMs
        var last = -1
        var grown = false
        var stable = 0
        while (System.currentTimeMillis() < deadline) {
            usedSpace = -1
            try { c.queryRecordingStorageInfo() } catch (e: Throwable) {}
            val waitUntil = System.currentTimeMillis() + 2500
            while (System.currentTimeMillis() < waitUntil && usedSpace < 0) {
                try { Thread.sleep(80) } catch (e: InterruptedException) { return false }
            }
            val used = usedSpace
            if (used >= 0) {
                // With base -1, growth is never recorded.
                if (base >= 0 && used > base + 512) grown = true
                if (used == last) stable++ else stable = 0
                note("落盘 $used 字节（录音前 $base）")
                Log.d(TAG, "waitDiskWrite now=$used base=$base stable=$stable")
                if (grown && stable >= 2) return true
                last = used
            }
            try { Thread.sleep(500) } catch (e: InterruptedException) { return false }
        }
        return grown
    }

    // 录前快照已用字节，供停录后比对。
    fun snapshotStorageBeforeRecord() {
        // Waits up to 3 s. With no reply, usedBefore becomes -1.
        val c = conn ?: return
        usedSpace = -1
        try { c.queryRecordingStorageInfo() } catch (e: Throwable) { return }
        val deadline = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < deadline && usedSpace < 0) {
            try { Thread.sleep(100) } catch (e: InterruptedException) { return }
        }
        usedBefore = usedSpace
        note("录音前存储 $usedBefore 字节 / $fileCount 个文件")
        Log.d(TAG, "snapshotStorageBeforeRecord used=$usedBefore count=$fileCount")
    }

    fun startStreamCapture(): Boolean {
        val dir = appCtx?.getExternalFilesDir("ring") ?: return false
        dir.mkdirs()
        // The timestamp in the name makes each capture a new file.
        val name = "ringraw_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date()) + ".raw"
        return try {
            val f = File(dir, name)
            rawOut = FileOutputStream(f, false)
            rawFile = f
            rawBytes = 0L
            hexLeft = 5
            note("开始接收手环音频流 → $name")
            Log.d(TAG, "startStreamCapture -> ${f.absolutePath}")
            true
        } catch (e: Throwable) {
            lastError = "建流文件失败：${e.message}"
            note(lastError)
            false
        }
    }

    /**
     * Returns null when no capture was started, or when the file is empty.
     */
    fun stopStreamCapture(): File? {
        val out = rawOut ?: return null
        // Cleared before closing, so anything that checks rawOut sees null rather than a stream
        // being closed.
        rawOut = null
        try { out.flush(); out.close() } catch (e: Throwable) {}
        val f = rawFile
        rawFile = null
        Log.d(TAG, "stopStreamCapture bytes=$rawBytes file=${f?.absolutePath} len=${f?.length()}")
        note("音频流共 $rawBytes 字节")
        return if (f != null && f.length() > 0L) f else null
    }

    /**
     * Plain flags, not a lock. measureAll waits on historyBusy, and readHistory skips while
     * measuring is set.
     */
    @Volatile var measuring = false; private set
    @Volatile var historyBusy = false; private set

    /**
     * One scan result handed to startScan's onFound.
     */
    data class Found(val name: String, val mac: String, val rssi: Int)
    /**
     * type is one of the five strings kept by readHistoryInner; at is in milliseconds.
     */
    data class Hist(val type: String, val value: Float, val at: Long)

    // 串行测量，阻塞；调用方需在后台线程。读历史占着监听时先等它收尾，至多 20 秒
    fun measureAll(perItemSec: Long = 40, onStep: (String) -> Unit = {}): Vitals {
        // Waits at most 20 s for a history read to finish, then goes ahead anyway. An interrupt
        // also ends the wait.
        val dl = System.currentTimeMillis() + 20_000
        while (historyBusy) {
            if (System.currentTimeMillis() < dl) try { Thread.sleep(200) } catch (e: InterruptedException) { break } else break
        }
        // finally clears the flag even when measurement throws.
        measuring = true
        try { return measureAllInner(perItemSec, onStep) } finally { measuring = false }
    }

    /**
     * Reconnects if needed, refreshes the wear state and modes, measures each item, reads steps,
     * fills gaps from device records, re-subscribes the live listeners and builds the result.
     */
    private fun measureAllInner(perItemSec: Long, onStep: (String) -> Unit): Vitals {
        if (!ensureConnected()) return Vitals(misses = listOf("蓝牙没连上：${lastError}"))
        val c = conn ?: return Vitals(misses = listOf("蓝牙没连上"))
        // 每项“为什么没拿到”的原因
        val reasons = LinkedHashMap<String, String>()
        // Only 0 counts as not worn; -1 (unknown) does not.
        val notWorn = wearing == 0
        if (notWorn) {
            runCatching { c.queryTestWearState() }
            try { Thread.sleep(800) } catch (e: InterruptedException) {}
            note("佩戴状态：手环报未佩戴，仍继续测（光学项可能没回传）")
        }
        // Asks for the modes only when they are still unknown. The 600 ms sleep gives the replies
        // time to arrive before isNoInstantMode reads them.
        if (boMode.isEmpty()) runCatching { c.querySupportBloodOxygenType() }
        if (tempMode.isEmpty()) runCatching { c.queryTimingTempState() }
        try { Thread.sleep(600) } catch (e: InterruptedException) {}
        // Heart rate waits a fixed 35 s instead of perItemSec.
        if (!measureItem(onStep, 6, "心率", { hrAt }, { c.startMeasureHeartRate() }, { c.stopMeasureHeartRate() }, 35))
            reasons["心率"] = "没回包"
        // With a timing-only or sleep-only mode, the item is marked and left for the device-record
        // pass.
        if (isNoInstantMode(boMode)) {
            onStep("读设备记录里的血氧…")
            reasons["血氧"] = "仅支持睡眠血氧"
            note("血氧：固件报 ${boMode}，跳过即时测量，改读设备记录")
        } else if (!measureItem(onStep, 6, "血氧", { spo2At }, { c.startMeasureBloodOxygen() }, { c.stopMeasureBloodOxygen() }, perItemSec)) {
            reasons["血氧"] = "没回包"
        }
        if (isNoInstantMode(tempMode)) {
            onStep("读设备记录里的体温…")
            reasons["体温"] = "固件只做定时体温"
            note("体温：固件报 ${tempMode}，跳过即时测量，改读设备记录")
        } else if (!measureItem(onStep, 6, "体温", { tempAt }, { c.startMeasureTemp() }, { c.stopMeasureTemp() }, perItemSec)) {
            reasons["体温"] = "没回包"
        }
        if (!measureItem(onStep, 6, "压力", { stressAt }, { c.startMeasureStress() }, { c.stopMeasureStress() }, perItemSec))
            reasons["压力"] = "没回包"
        if (!measureItem(onStep, 6, "HRV", { hrvAt }, { c.startMeasureHrv() }, { c.stopMeasureHrv() }, perItemSec))
            reasons["HRV"] = "没回包"
        // Blood pressure gets 10 s more than the other items.
        if (!measureItem(onStep, 6, "血压", { bpAt }, { c.startMeasureBloodPressure() }, { c.stopMeasureBloodPressure() }, perItemSec + 10))
            reasons["血压"] = "没回包"
        onStep("读今日步数…")
        val steps = Ref.IntRef(); steps.element = -1
        val latch = CountDownLatch(1)
        try {
            // Replaces the steps listener, and subscribeVitals does not set it again.
            c.setStepsChangeListener(RingLinkStepsListener(steps, latch))
            c.queryCurrentSteps()
            latch.await(12, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            note("步数读取异常 ${e.message}")
        }
        note("步数 -> ${if (steps.element >= 0) steps.element.toString() else "没回包"}")
        if (steps.element < 0) reasons["步数"] = "没回包"
        // An item with a reason got no fresh value this run, so it starts at -1 instead of an older live value
        var hr = if ("心率" in reasons) -1 else liveHr; var spo2 = if ("血氧" in reasons) -1 else liveSpo2
        // Items that have a reason got no fresh value in this run, so they start at -1.
        var temp = if ("体温" in reasons) -1f else liveTemp
        var st = if ("压力" in reasons) -1 else liveStress; var hrv = if ("HRV" in reasons) -1 else liveHrv
        val sbp = if ("血压" in reasons) -1 else liveSbp; val dbp = if ("血压" in reasons) -1 else liveDbp
        // 即时没拿到的项，去设备记录里补最近一条
        val pending = mutableListOf<String>()
        // Stress counts as missing only when negative; every other item counts when zero or less.
        if (hr <= 0) pending.add("心率")
        if (spo2 <= 0) pending.add("血氧")
        if (temp <= 0) pending.add("体温")
        if (st < 0) pending.add("压力")
        if (hrv <= 0) pending.add("HRV")
        var fromHistory = false
        for (ty in pending) {
            // Only the plain "no reply" reason is reworded when the ring reports not worn.
            if (wearing == 0 && reasons[ty] == "没回包") reasons[ty] = "未佩戴，测不到"
            // If the link is gone and an 8 s reconnect fails, the loop stops and the remaining
            // items keep their reasons.
            if (!isLive() && !ensureConnected(8000)) break
            onStep("读设备记录里的${ty}…")
            val hv = historyOne(ty, 4)
            val real = when (ty) {
                "心率" -> if (hv > 0) { hr = hv.toInt(); true } else false
                "血氧" -> if (hv > 0) { spo2 = hv.toInt(); true } else false
                "压力" -> if (hv >= 0) { st = hv.toInt(); true } else false
                "HRV" -> if (hv > 0) { hrv = hv.toInt(); true } else false
                "体温" -> if (hv > 0) { temp = hv; true } else false
                else -> false
            }
            // A filled item keeps a reason entry, "设备记录", which marks its source.
            if (real) { reasons[ty] = "设备记录"; fromHistory = true; continue }
            // Keeps more specific reasons, such as the sleep-only SpO2 one.
            if (reasons[ty] == null || reasons[ty] == "没回包") reasons[ty] = "设备暂无记录"
        }
        // Blood pressure is never read from device records, so it is complete only with both live
        // values.
        if (sbp > 0 && dbp > 0) reasons.remove("血压")
        else if (reasons["血压"] == "没回包" || reasons["血压"] == null)
            reasons["血压"] = "本次未获得有效值"
        if (steps.element >= 0) reasons.remove("步数")
        // historyOne and this method replaced the vital listeners, so live pushes need them back.
        subscribeVitals(c)           // 补读换了监听，重新挂回去
        // misses lists every item that has a reason, including items filled from device records.
        return Vitals(hr, spo2, temp, st, hrv, sbp, dbp, steps.element, reasons.keys.toList(), fromHistory, notWorn, reasons)
    }

    /**
     * -1 marks a missing value. got counts the items obtained. Example: hr 72, temp 36.5, stress 0
     * and everything else -1 gives 3.
     */
    data class Vitals(
        val hr: Int = -1, val spo2: Int = -1, val temp: Float = -1f, val stress: Int = -1,
        val hrv: Int = -1, val sbp: Int = -1, val dbp: Int = -1, val steps: Int = -1,
        val misses: List<String> = emptyList(),
        val fromHistory: Boolean = false,
        val notWorn: Boolean = false,
        val reasons: Map<String, String> = emptyMap()
    ) { val got get() = listOf(hr>0, spo2>0, temp>0, stress>=0, hrv>0, sbp>0&&dbp>0, steps>=0).count{it} }

}
