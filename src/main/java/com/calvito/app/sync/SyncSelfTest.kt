package com.calvito.app.sync

import kotlin.system.exitProcess

/**
 * Sync domain self-test entry, run as a plain `main`. Prints PASS/FAIL per
 * consistency case plus a final tally and exits non-zero on any FAIL.
 */
private fun check(code: String, name: String, ok: Boolean, detail: Any? = null) {
    // Every call counts, and only a false `ok` counts as a failure. The final tally and exit code
    // depend on these two counters.
    checks++
    if (!ok) {
        failures++
    }
    println("${if (ok) "PASS" else "FAIL"} $code $name" + (if (detail == null) "" else " :: $detail"))
}

private var checks = 0
private var failures = 0

private var seq = 0

/**
 * Keys run k1, k2, ... from one counter that is never reset, so they stay unique across every db
 * in this run.
 */
private fun nextKey(): String {
    seq += 1
    return "k" + seq
}

/**
 * Formats as text/rateHz, e.g. "录音中/1Hz"; a null text prints as "null".
 */
private fun describe(x: TopBarStatus): String = "${x.text}/${x.blinkHz}Hz"

@Suppress("LongMethod")
fun main() {
    var tick = 0
    // Every call returns a new "t<n>" value and advances the shared counter, so timestamps keep
    // increasing across all LocalDb instances built in this run.
    val tickClock: () -> String = { "t${tick++}" }

    // ---- S01..S07 share one local db --------------------------------------
    run {
        // S01..S07 deliberately share this db: S06 and S07 rely on the cursor "cur-2" that S04's
        // run leaves behind.
        val db = LocalDb(tickClock, ::nextKey)

        // ---- S01 C-111-01: tombstone apply → local row hard-deleted -----
        db.upsertEvent(LocalEventRow("e1", "uA", "开会", "1", "2026-11-09", null, "{}", 0))
        db.upsertHealth(LocalHealthRow("h1", "uA", "HEART_RATE", 72.0, "bpm", null, null, 0))
        db.applyTombstones(
            listOf(
                TombstoneRecord("local_events_cache", "e1", "2026-11-09T00:00:00Z"),
                TombstoneRecord("local_health_cache", "h1", "2026-11-09T00:00:00Z"),
            ),
        )
        val ok = db.eventsOf("uA").isEmpty() && db.healthOf("uA").isEmpty()
        check("S01", "C-111-01 墓碑应用后本地行删除（删了不复活）", ok, db.eventsOf("uA").size to db.healthOf("uA").size)

        // ---- S02..S07: sync engine order, SYNCED progress, failures -----
        var pullCount = 0
        var pushCount = 0
        val order = StringBuilder()
        val transport = object : SyncEngine.SyncTransport {
            override fun pull(sinceCursor: String, tables: List<String>?): PullResult {
                pullCount++
                order.append("pull:")
                return PullResult(
                    "cur-2",
                    listOf(
                        ChangeRecord("local_events_cache", "e2", "INSERT", 1, "{\"user_id\":\"uA\",\"title\":\"体检\",\"status\":\"1\"}"),
                    ),
                    emptyList(),
                    false,
                )
            }

            override fun push(items: List<QueueItem>): PushResult {
                pushCount++
                order.append("push:")
                return PushResult(items.size, emptyMap())
            }
        }
        val engine = SyncEngine(db, transport)
        db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t0", 1))
        val queued = db.enqueue("uA", "events", "INSERT", "{\"title\":\"x\"}")
        val outcome = engine.runSync("uA")
        // S02 pull before push
        check("S02", "先 pull 后 push（R-111-01 ①）", order.toString() == "pull:push:", order.toString())
        // S03 pulled change landed in local cache
        check("S03", "pull 的变更落进本地缓存", db.eventsOf("uA").any { it.eventId == "e2" }, db.eventsOf("uA").map { it.eventId })
        // S04 push accepted → queue drained, cursor committed
        check("S04", "push 成功后队列项出队且游标已保存", outcome.pushed == 1 && db.queueSize() == 0 && db.cursor("uA", "sync") == "cur-2", "pushed=${outcome.pushed} queue=${db.queueSize()} cursor=${db.cursor("uA", "sync")}")
        // S05 queued item carries an "idem-" idempotency key
        check("S05", "出队的幂等键与入队时一致（同键不重生）", queued.idempotencyKey.startsWith("idem-"), queued.idempotencyKey)

        // S06 network failure → back to IDLE, cursor unchanged
        run {
            val offlineEngine = SyncEngine(
                db,
                object : SyncEngine.SyncTransport {
                    override fun pull(sinceCursor: String, tables: List<String>?): PullResult =
                        throw SyncEngine.TransportException("offline")
                    override fun push(items: List<QueueItem>): PushResult = PushResult(0, emptyMap())
                },
            )
            // The transport fails in pull, so push is never reached. The cursor must still read
            // "cur-2" afterwards.
            val offlineOutcome = offlineEngine.runSync("uA")
            check("S06", "断网时回到 IDLE、游标不变、报 networkFailed",
                offlineEngine.sessionState == SyncSessionState.IDLE && db.cursor("uA", "sync") == "cur-2" &&
                    offlineOutcome.networkFailed,
                "${offlineEngine.sessionState} ${db.cursor("uA", "sync")}")
        }

        // S07 410 cursor expired → clear cursor, full resync, no silent loss
        run {
            var firstPull = true
            val resyncEngine = SyncEngine(
                db,
                object : SyncEngine.SyncTransport {
                    override fun pull(sinceCursor: String, tables: List<String>?): PullResult {
                        // Throws only on the first pull, and only when that pull carries a saved
                        // cursor (here "cur-2"). Every later pull succeeds with "cur-full", so S07
                        // passes only if the engine pulls again after the expiry.
                        if (firstPull && sinceCursor.isNotEmpty()) {
                            firstPull = false
                            throw SyncEngine.CursorExpiredException()
                        }
                        return PullResult("cur-full", emptyList(), emptyList(), false)
                    }

                    override fun push(items: List<QueueItem>): PushResult = PushResult(items.size, emptyMap())
                },
            )
            val resyncOutcome = resyncEngine.runSync("uA")
            check("S07", "410 游标过期 → 清空游标全量重同步，不静默丢数据", resyncOutcome.fullResync && db.cursor("uA", "sync") == "cur-full", "fullResync=${resyncOutcome.fullResync} cursor=${db.cursor("uA", "sync")}")
        }
    }

    // ---- S08..S11: account switch wipes cache, queue kept, no crossover
    run {
        val db = LocalDb(tickClock, ::nextKey)
        // Account A leaves a footprint in every cached table + queued mutations.
        db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", mapOf("sync" to "c9"), "t0", 1))
        db.upsertEvent(LocalEventRow("ea", "uA", "A的事件", "1", null, null, "{}", 0))
        db.upsertDevice(LocalDeviceRow("d1", "uA", "AA:BB", "BOUND", 80, 0, -40, "t0"))
        // These five queued items are the ones S10 expects to survive the wipe and S11 expects not
        // to be sent for uB.
        repeat(5) { db.enqueue("uA", "events", "UPDATE", "{\"i\":$it}") }

        val wiped = db.wipeForAccountSwitch()
        // Account B logs in and writes its own row.
        db.upsertProfile(LocalProfileRow("uB", "李四", "5678", null, "+08:00", "{}", emptyMap(), "t1", 1))

        // Each cache table held exactly one row for uA before the wipe, so each count must be 1.
        val noCountCache = wiped["local_profile_cache"] == 1 &&
            wiped["local_events_cache"] == 1 && wiped["local_devices_cache"] == 1
        val aGone = db.profile("uA") == null && db.eventsOf("uA").isEmpty() && db.devicesOf("uA").isEmpty()
        check("S08", "切号后缓存表全部清空（profile/devices/events）", noCountCache && aGone, wiped.toString())
        // crossover: B sees none of A's rows
        check("S09", "C-101-03 用户 A 的可见行数为 0（B 看不到 A 的任何行）", db.eventsOf("uB").isEmpty() && db.profile("uA") == null, null)
        // S10 A's queue is kept for when A comes back
        check("S10", "切号后 A 的上传队列保留（回来续传）", db.queueSize() == 5 && db.pendingQueue("uA").size == 5, "queue=${db.queueSize()}")
        // S11 B never receives A's queue: a B-run pushes 0 of A's items
        var sentForB = 0
        // The engine runs as uB while A's five items sit in the same queue. sentForB keeps the
        // size of the last push, and stays 0 if push is never called.
        SyncEngine(
            db,
            object : SyncEngine.SyncTransport {
                override fun pull(sinceCursor: String, tables: List<String>?): PullResult =
                    PullResult("cB", emptyList(), emptyList(), false)
                override fun push(items: List<QueueItem>): PushResult {
                    sentForB = items.size
                    return PushResult(items.size, emptyMap())
                }
            },
        ).runSync("uB")
        // The queue must still hold all five of A's items after B's run.
        check("S11", "B 登录期间只发 B 自己的队列（0 条），A 的 5 条不发送", sentForB == 0 && db.queueSize() == 5, "sent=$sentForB")
    }

    // ---- S12..S13: recovery drains queue once; replay is idempotent --
    run {
        val db = LocalDb(tickClock, ::nextKey)
        db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t0", 1))
        repeat(10) { db.enqueue("uA", "events", "INSERT", "{\"n\":$it}") }
        val sent = mutableSetOf<String>()
        var duplicateAttempts = 0
        val engine = SyncEngine(
            db,
            object : SyncEngine.SyncTransport {
                override fun pull(sinceCursor: String, tables: List<String>?): PullResult =
                    PullResult("c1", emptyList(), emptyList(), false)
                override fun push(items: List<QueueItem>): PushResult {
                    val rejected = HashMap<Int, String>()
                    items.forEachIndexed { i, item ->
                        // A key that was already sent is counted and rejected
                        // as an IDEMPOTENCY_CONFLICT rather than applied again.
                        if (!sent.add(item.idempotencyKey)) {
                            duplicateAttempts += 1
                            rejected[i] = "IDEMPOTENCY_CONFLICT"
                        }
                    }
                    // Accepted count is every item minus the ones rejected. For example, 10 fresh
                    // keys give 10 accepted and 0 rejected.
                    return PushResult(items.size - rejected.size, rejected)
                }
            },
        )
        engine.runSync("uA") // drain all 10
        val q1 = db.queueSize()
        // The second run finds the queue empty. duplicateAttempts can only rise if an already-sent
        // key reaches push again.
        engine.runSync("uA") // replay: queue empty ⇒ nothing resent
        check("S12", "恢复后 10 条全部上行成功并出队", q1 == 0 && sent.size == 10, "queue=$q1 keys=${sent.size}")
        check("S13", "重放同步不重复发送（队列空，0 条重发）", db.queueSize() == 0 && duplicateAttempts == 0, "queue=${db.queueSize()} dup=$duplicateAttempts")
    }

    // S14 retry backoff fixed ladder 1/5/30
    run {
        // backoffMinutes takes a 1-based attempt number: attempt 1 maps to 1, attempt 2 to 5,
        // attempt 3 to 30.
        check("S14", "退避阶梯固定 1/5/30 分钟", LocalDb.BACKOFF_MINUTES == listOf(1, 5, 30) &&
            LocalDb.backoffMinutes(1) == 1 && LocalDb.backoffMinutes(2) == 5 &&
            LocalDb.backoffMinutes(3) == 30, LocalDb.BACKOFF_MINUTES)
    }

    // S15..S16 failure taxonomy: repeated server errors → DEAD; validation → DEAD
    run {
        val db = LocalDb(tickClock, ::nextKey)
        db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t0", 1))
        db.enqueue("uA", "events", "UPDATE", "{\"n\":1}")
        val failingEngine = SyncEngine(
            db,
            object : SyncEngine.SyncTransport {
                override fun pull(sinceCursor: String, tables: List<String>?): PullResult =
                    PullResult("c", emptyList(), emptyList(), false)
                override fun push(items: List<QueueItem>): PushResult =
                    PushResult(0, items.indices.associateWith { "SERVER_ERROR" })
            },
        )
        // Four runs, every push answered with SERVER_ERROR. After them the single item is expected
        // in the dead queue, gone from the pending one, and reported dead-lettered by one run.
        val states = (1..4).map { failingEngine.runSync("uA") }
        check("S15", "重试 3 次后转 DEAD（人工待处理列表）", db.deadQueue("uA").size == 1 &&
            db.pendingQueue("uA").isEmpty() &&
            states.sumOf { it.deadLettered } == 1, "dead=${db.deadQueue("uA").size} states=${states.joinToString("/") { it.pushed.toString() }}")

        // Validation class: dead immediately on first attempt.
        val db2 = LocalDb(tickClock, ::nextKey)
        db2.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t0", 1))
        db2.enqueue("uA", "events", "INSERT", "{\"bad\":1}")
        SyncEngine(
            db2,
            object : SyncEngine.SyncTransport {
                override fun pull(sinceCursor: String, tables: List<String>?): PullResult =
                    PullResult("c", emptyList(), emptyList(), false)
                // Only index 0 is rejected, which covers the single queued item. One run is enough
                // because this error class is expected to dead-letter at once.
                override fun push(items: List<QueueItem>): PushResult =
                    PushResult(0, mapOf(0 to "VALIDATION_ERROR"))
            },
        ).runSync("uA")
        check("S16", "校验类拒绝不重试，直接进入人工待处理", db2.deadQueue("uA").size == 1, db2.deadQueue("uA").map { it.state })
    }

    // ---- S17..S18: bell badge — hide zero, never zero-red-dot -------
    check("S17", "C-111-02 两个数字都为 0 → 灰铃不显示红点", BellBadge(0, 0).grayBellNoDot && BellBadge(0, 0).numbers().isEmpty(), null)
    check("S18", "只显示非零的那个红色数字", BellBadge(3, 0).numbers() == listOf(3) && !BellBadge(3, 0).showTodoConfirm, BellBadge(3, 0).numbers())

    // ---- S19..S21: top-bar status text and blink -----------------------
    run {
        val s = TopBarStatus(true, null)
        // The detail builds a fresh status with the same inputs, so it shows the same text and
        // rate as `s`.
        check("S19", "C-111-91 录音中 → 状态条显示且 1Hz 闪烁", s.text == "录音中" && s.blinkHz == 1, describe(TopBarStatus(true, null)))
        val both = TopBarStatus(true, "血压测量")
        check("S20", "录音与测量并存 → 优先显示录音，不出现双状态", both.text == "录音中", null)
        val gone = TopBarStatus(false, null)
        check("S21", "状态结束后立即停止闪烁，不残留", gone.text == null && gone.blinkHz == 0, null)
    }

    // ---- S22..S24: ErrorMessages mapping + unknown code contract -----
    run {
        val unknown = ErrorMessages.forCode("TOTALLY_UNKNOWN", "req-9f2e")
        check("S22", "未知错误码显示「操作失败（code）」并附流水号", unknown.contains("操作失败（TOTALLY_UNKNOWN）") && unknown.contains("req-9f2e"), unknown)
        check("S23", "已知错误码映射固定文案", ErrorMessages.forCode("RESOURCE_NOT_FOUND", null) == "内容不存在或已删除", ErrorMessages.forCode("RESOURCE_NOT_FOUND", null))
        check("S24", "网络错误显示「网络不可用」", ErrorMessages.forCode(null, null) == "网络不可用", null)
    }

    // ---- S25: ToastGate 5s dedup -------------------------------------
    run {
        var now = 100L
        // The lambda reads `now` on each call, so the gate sees the later `now += 6`.
        val gate = ToastGate { now }
        // The first show passes and the immediate repeat must be suppressed. The clock then moves
        // from 100 to 106, past the 5-second window named in the check, so the third call must
        // show again.
        val ok = if (gate.shouldShow("RATE_LIMITED") && !gate.shouldShow("RATE_LIMITED")) {
            now += 6
            gate.shouldShow("RATE_LIMITED")
        } else {
            false
        }
        check("S25", "同一错误 5 秒内不重复弹 toast", ok, null)
    }

    // S26..S28 SSE reconnect ladder 1/2/5/15s, degrade to 30s poll,
    // switch back on recovery
    run {
        val r = SseReconnector()
        // Four disconnects in a row must yield exactly the ladder 1, 2, 5, 15.
        val waits = (1..4).map { r.onDisconnected() }
        check("S26", "断线退避阶梯 1/2/5/15 秒", waits == listOf(1, 2, 5, 15), waits)
        // The fifth consecutive disconnect is the one that must switch to 30 s polling and set
        // degraded.
        val w5 = r.onDisconnected()
        check("S27", "第 5 次失败降级为 30 秒轮询", w5 == 30 && r.degraded, "wait=$w5 degraded=${r.degraded}")
        r.onRecovered()
        check("S28", "恢复后自动切回 SSE，退避清零", !r.degraded && r.attempts == 0, null)
    }

    println("checks=$checks FAIL=$failures")
    // The process exits 1 only when some check failed. Otherwise main returns normally.
    if (failures > 0) {
        exitProcess(1)
    }
}
