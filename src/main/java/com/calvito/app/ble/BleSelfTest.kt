/*
 * Runs a console self-check of the BLE connect, bind, unbind, reconnect-backoff and command-timing
 * logic using FakeTransport, FakeApi and FakeClock instances. Each assertion goes through check or
 * eq, and both update the two top-level counters. main runs five groups in a fixed order, prints
 * the totals, and exits with status 1 if any check failed.
 */
package com.calvito.app.ble

import kotlin.system.exitProcess

/** 检查计数：失败即进程非零退出（见 main）。 */
private var checks = 0
/**
 * Only failing checks increment this, while checks counts every call, so the last printed line can
 * report both totals.
 */
private var failures = 0

/**
 * Prints PASS or FAIL followed by the id and title, and appends " :: detail" only when detail has
 * text.
 */
private fun check(id: String, title: String, ok: Boolean, detail: String = "") {
    checks++
    if (!ok) failures++
    println("${if (ok) "PASS" else "FAIL"} $id $title${if (detail.isEmpty()) "" else " :: $detail"}")
}

/**
 * Compares with ==, so Pair, Triple and List values are checked element by element. The detail
 * always carries both values, so it prints even on a pass.
 */
private fun eq(id: String, title: String, actual: Any?, expected: Any?) {
    check(id, title, actual == expected, "actual=$actual expected=$expected")
}

/**
 * The counters are global and never reset, so the totals cover every group run before this point.
 */
fun main() {
    recordTone()
    recordDirectFirst()
    recordBinding()
    recordUnbindAndBackoff()
    recordCommandTimeline()

    println("checks=$checks FAIL=$failures")
    if (failures > 0) exitProcess(1)
}

// ---------- 电量提示 ----------
private fun recordTone() {
    val presenter = StatusPresenter()
    // Three sample levels: 15 must map to LOW, 9 to CRITICAL and 80 to NORMAL.
    eq("C-102-02", "battery 15% -> LOW tone", presenter.tone(15), BatteryTone.LOW)
    eq("C-102-02b", "battery 9% -> CRITICAL tone", presenter.tone(9), BatteryTone.CRITICAL)
    eq("C-102-02c", "battery 80% -> NORMAL tone", presenter.tone(80), BatteryTone.NORMAL)
    // The icon chosen for this rendered state (connected, 15, flag true, -61) must be the string
    // "bolt".
    eq("C-102-02d", "charging shows bolt icon", presenter.iconFor(presenter.render(ConnectionState.CONNECTED, 15, true, -61)), "bolt")
    // C-102-03：断连 3 秒后状态更新为断连
    eq("C-102-03", "link loss becomes DISCONNECTED within 3 s", presenter.connectionAfterLinkLoss(3000L), ConnectionState.DISCONNECTED)
}

// ---------- 直连优先 ----------
private fun recordDirectFirst() {
    // C-102-01：直连超时 -> 自动开始扫描
    val scanOnly = DirectFirstConnector(
        FakeTransport(1, listOf(ScanCandidate("XC-ES100-0001", "AA:BB:CC:00:00:01", emptyList(), -50))),
        JieLiSignature(),
        FakeClock(),
    ).connect("AA:BB:CC:00:00:01")
    // The fake offers one candidate whose MAC equals the target. The result must report that a
    // scan started, the SCAN route, and a successful connection.
    eq("C-102-01", "direct timeout -> scan started", Triple(scanOnly.scanStarted, scanOnly.route, scanOnly.connected), Triple(true, ConnectRoute.SCAN, true))

    // 直连成功不触发扫描
    val directTransport = FakeTransport()
    val direct = DirectFirstConnector(directTransport, JieLiSignature(), FakeClock()).connect("AA:BB:CC:00:00:02")
    // scanCalls on the fake must stay 0 when the route is DIRECT.
    eq("C-102-01b", "direct success -> no scan", Pair(direct.route, directTransport.scanCalls), Pair(ConnectRoute.DIRECT, 0))

    // C-203-01：工牌/笔记本候选被丢弃，不连接任何设备
    val strictTransport = FakeTransport(1, listOf(
        ScanCandidate("ACCESS-FG1644008", "AA:BB:CC:00:00:03", emptyList(), -40),
        ScanCandidate("DESKTOP-9F2K", "AA:BB:CC:00:00:04", emptyList(), -45),
    ))
    // Passing null means no target MAC is given. Both candidates must be discarded, leaving
    // connected false and both route and the fake's connectedTo null.
    val strict = DirectFirstConnector(
        strictTransport,
        JieLiSignature(),
        FakeClock(),
    ).connect(null)
    eq("C-203-01", "badge + laptop discarded, nothing connected", Triple(strict.connected, strict.route, strictTransport.connectedTo), Triple(false, null, null))
}

// ---------- BIND 协商 ----------
private fun recordBinding() {
    // C-203-01b：不支持设备本地拒绝，服务器绝不触碰
    val api = FakeApi()
    // The unsupported name appears both in the candidate and as the second argument. The fake API
    // must record zero bindCalls.
    val result = BindingCoordinator(api, FakeTransport(), JieLiSignature()).bind(
        ScanCandidate("ACCESS-FG1644008", "AA:BB:CC:00:00:03"), "ACCESS-FG1644008", "p-1", "k-1",
    )
    eq("C-203-01b", "unsupported device rejected locally, server untouched",
        Triple(result.status, api.bindCalls, result.reason), Triple(BindStatus.REJECTED, 0, "DEVICE_NOT_SUPPORTED"))
    // C-102-90：服务器关单优先于本地缓存 BOUND
    val outcome = BindOutcome("b-2", "d-2", BindStatus.REJECTED)
    // The server returns REJECTED while BOUND is passed as the last argument. The result must
    // follow the server with SERVER authority, after exactly one confirm call.
    val api2 = FakeApi(outcome = outcome)
    val authority = BindingCoordinator(api2, FakeTransport(), JieLiSignature()).bind(
        ScanCandidate("XC-ES100-0002", "AA:BB:CC:00:00:05"), "XC-ES100-0002", "p-1", "k-2", BindStatus.BOUND,
    )
    eq("C-102-90", "server verdict beats the local cache",
        Triple(authority.status, authority.authority, api2.confirmCalls), Triple(BindStatus.REJECTED, BindingAuthority.SERVER, 1))
    // C-203-02：已绑定设备被拒，原因码原样呈现
    val api3 = FakeApi(failWith = "DEVICE_ALREADY_BOUND")
    // The fake API fails with DEVICE_ALREADY_BOUND. That reason must come back unchanged, and no
    // confirm call may be made.
    val rejected = BindingCoordinator(api3, FakeTransport(), JieLiSignature()).bind(
        ScanCandidate("XC-ES100-0003", "AA:BB:CC:00:00:06"), "XC-ES100-0003", "p-1", "k-3",
    )
    eq("C-203-02", "DEVICE_ALREADY_BOUND is shown from the server",
        Triple(rejected.status, rejected.reason, api3.confirmCalls), Triple(BindStatus.REJECTED, "DEVICE_ALREADY_BOUND", 0))
    // happy path：支持设备签名后由服务器确认
    val signer = FakeTransport()
    // A fresh transport is kept as signer so that its signCalls can be read back afterwards;
    // exactly one signing is expected.
    val ok = BindingCoordinator(FakeApi(), signer, JieLiSignature()).bind(
        ScanCandidate("XC-ES100-0007", "AA:BB:CC:00:00:07"), "XC-ES100-0007", "p-1", "k-7",
    )
    eq("C-102-02e", "happy path -> BOUND from server after signing",
        Triple(ok.status, signer.signCalls, ok.authority), Triple(BindStatus.BOUND, 1, BindingAuthority.SERVER))
}

// ---------- 解绑确认与重连退避 ----------
private fun recordUnbindAndBackoff() {
    // C-102-92：解绑二次确认 + 60 秒窗口 + 两条警告；超窗作废
    val clock = FakeClock()
    val confirmation = UnbindConfirmation(clock)
    // The prompt must require confirmation, use a 60-second window and carry both warning strings
    // in this order.
    val prompt = confirmation.request(BindStatus.BOUND)!!
    eq("C-102-92", "unbind prompt requires 60 s confirmation with both warnings",
        Triple(prompt.confirmRequired, prompt.confirmWindowSec, prompt.warningText),
        Triple(true, 60L, listOf("历史数据仍归本人", "不再接收手环数据")))
    // Advancing the fake clock by 59 000 ms keeps the confirm inside the 60-second window.
    clock.advance(59_000)
    eq("C-102-92b", "confirm inside the window returns true", confirmation.confirm(), true)

    // The run block's value is the second request's result: after UNBOUND, the same instance must
    // return null.
    eq("C-102-92c", "no prompt when the device is not bound", run {
        val c = UnbindConfirmation(FakeClock()); c.request(BindStatus.BOUND); c.request(BindStatus.UNBOUND)
    }, null)

    UnbindConfirmation(FakeClock()).request(BindStatus.BOUND)

    val staleConfirmation = UnbindConfirmation(FakeClock())
    staleConfirmation.request(BindStatus.BOUND)
    eq("C-102-92d", "confirm after 61 s is refused", staleConfirmation.confirm(1_061_000), false)

    // C-102-91：1/3/10/30 秒，第 4 次失败停止
    val policy = ReconnectPolicy()
    val delays = mutableListOf<Long?>()
    // The loop ends only when the policy returns null, so the list must come out as exactly 1000,
    // 3000, 10000 and 30000.
    while (true) {
        val d = policy.delayForNextAttempt() ?: break
        delays += d
    }
    eq("C-102-91", "backoff 1000/3000/10000/30000 ms, max 4 attempts",
        Pair(delays, policy.maxAttempts), Pair(listOf(1000L, 3000L, 10000L, 30000L), 4))
    // Once those four delays are used up, the mode must be MANUAL_ONLY.
    eq("C-102-91b", "after 4 failures -> manual only", policy.mode(), ReconnectMode.MANUAL_ONLY)

    // 后台挂起、回前台立即重试
    val bgPolicy = ReconnectPolicy()
    // Order matters: background first, then one delay request that must be null, then foreground,
    // then a delay that must restart at 1000.
    bgPolicy.onBackground()
    eq("C-102-91c", "background suspends the loop", bgPolicy.delayForNextAttempt(), null)
    eq("C-102-91d", "foreground retries immediately", bgPolicy.onForeground(), true)
    eq("C-102-91e", "foreground attempt uses the first delay again", bgPolicy.delayForNextAttempt(), 1000L)
}

// ---------- 命令时间线 ----------
private fun recordCommandTimeline() {
    // C-203-91：不假设按键 BLE 事件，仅 record 命令 + 2 秒窗口
    val window = RecordWindow(windowSec = 2)
    eq("C-203-91", "no button BLE event is ever assumed", window.usesButtonBleEvent(), false)
    // Both receipts share sentAtUtcMs 1 000 000. Only c-1 is START_RECORD; c-2 is VIBRATE.
    val receipts = listOf(
        CommandReceipt("c-1", "d-1", CommandType.START_RECORD, CommandState.SENT, sentAtUtcMs = 1_000_000L),
        CommandReceipt("c-2", "d-1", CommandType.VIBRATE, CommandState.SENT, sentAtUtcMs = 1_000_000L),
    )
    // 1 001 500 is 1 500 ms after the send, inside the 2-second window; 1 003 000 is 3 000 ms
    // after, outside it.
    check("C-203-91b", "record command 1.5 s ago opens the window", window.triggeredByCommand(receipts, 1_001_500L))
    check("C-203-91c", "record command 3 s ago is outside the 2 s window", !window.triggeredByCommand(receipts, 1_003_000L))
    // Only the START_RECORD receipt c-1 may be picked, not the VIBRATE one.
    eq("R-203-05", "last record command wins", window.lastRecordCommand(receipts)?.id, "c-1")

    // R-203-04：未决命令在 10 秒 ack 窗口内阻塞下一条命令
    val gate = CommandGate(ackTimeoutSec = 10)
    // c-1 is SENT and 3 000 ms old, so it is in flight. The deadline is 1 010 000, leaving 7 000
    // ms.
    eq("R-203-04", "in-flight command blocks a second one for the rest of the window", gate.waitMsBeforeSend(receipts, 1_003_000L), 7000L)
    // At 1 011 000 both receipts are 11 000 ms old, beyond 10 000, so nothing blocks and the wait
    // is 0.
    eq("R-203-04b", "after the ack window the gate opens", gate.waitMsBeforeSend(receipts, 1_011_000L), 0L)
}
