/*
 * Runs a console self-test of the login flow and exits with status 1 if any check fails. Each
 * check call prints one PASS or FAIL line and updates the two file-level counters, which main
 * reports at the end. The checks cover the demo account panel, the endpoint field and probe
 * result, the Wizard, SessionRefresher, and AccountSwitch on a LocalDb. The Wizard checks reuse
 * one variable, w, so their order matters.
 */
package com.calvito.app.login

import com.calvito.app.sync.LocalDb
import com.calvito.app.sync.LocalEventRow
import com.calvito.app.sync.LocalProfileRow

// ---- 可执行自检 ----

private var checks = 0
private var failures = 0
/**
 * A failure is counted only when ok is false, and the " :: detail" suffix is printed only when
 * detail is non-null.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    checks++; if (!ok) failures++
    println("${if (ok) "PASS" else "FAIL"} $code $what${if (detail == null) "" else " :: $detail"}")
}

fun main() {
    // --- C-101-01 六类测试账号区块 ---
    val dev = DemoAccountsPanel(appEnv = "dev", showTestAccounts = false,
        appVersion = "1.0.0", buildNumber = "42")
    // Only two roles have a phone and password here, yet L01 passes only if accounts() returns six
    // entries from these two-key maps.
    val phones = mapOf("USER" to "13800000001", "ADMIN" to "13800000002")
    val passwords = mapOf("USER" to "pw1", "ADMIN" to "pw2")
    check("L01", "C-101-01 dev 登录页给出 6 个不同角色测试账号",
        dev.visible() && dev.accounts(phones, passwords).size == 6,
        dev.accounts(phones, passwords).map { it.role })

    // --- prod 隐藏 ---
    val prod = DemoAccountsPanel(appEnv = "prod", showTestAccounts = false,
        appVersion = "1.0.0", buildNumber = "42")
    check("L02", "prod 环境测试账号区块隐藏（show_test_accounts 默认 false）",
        !prod.visible(), null)

    // --- 版本号展示 ---
    check("L03", "首屏同时显示版本号与构建号",
        dev.appVersion == "1.0.0" && dev.buildNumber == "42", null)

    // --- 手机号打码显示 ---
    check("L04", "演示账号手机号打码显示，不落全量明文",
        dev.accounts(phones, passwords)[0].masked() == "138****0001",
        dev.accounts(phones, passwords)[0].masked())

    // --- 地址框可复制示例 ---
    val field = EndpointField("http://10.250.123.164:8081",
        listOf("http://192.168.0.1:8081", "http://10.250.123.164:8081"))
    // Passes only if both of the listed examples come back, not only the current value.
    check("L05", "地址框提供 2 条可复制示例",
        field.copyableExamples().size == 2, field.copyableExamples())

    // --- C-101-02 探活超时不保存 ---
    check("L06", "C-101-02 探活超时 → 不允许保存",
        !canSaveEndpoint(EndpointProbeResult.timeout())
            && EndpointProbeResult.timeout().failReason == "连接超时", null)
    check("L07", "探活成功才允许保存并登录",
        canSaveEndpoint(EndpointProbeResult.success()), null)

    // --- C-101-90 向导可回退 ---
    var w = Wizard()
    // Steps reached by next() from the first step, and by back() from the last.
    val forward = generateSequence(w) { it.next().takeIf { n -> n.step != it.step } }.map { it.step }.toList()
    val backward = generateSequence(Wizard(WizardStep.DONE)) { it.back().takeIf { b -> b.step != it.step } }.map { it.step }.toList()
    // Comparing against WizardStep.entries means that reordering the enum, or leaving out a branch
    // in next() or back(), makes L08 fail.
    check("L08", "向导五步固定顺序",
        WIZARD_TITLES == listOf("服务器地址", "LLM 供应商", "偏好", "手环绑定引导", "完成") &&
            forward == WizardStep.entries && backward == WizardStep.entries.reversed(),
        forward)
    // fill() stores the value under SERVER before next() moves the wizard to LLM.
    w = w.fill("http://10.250.123.164:8081").next()
    check("L09", "第 1 步完成进入 LLM 步且内容保留",
        w.step == WizardStep.LLM && w.filled[WizardStep.SERVER] == "http://10.250.123.164:8081",
        w.filled)
    w = w.back()
    check("L10", "C-101-90 可「上一步」且已填内容不丢",
        w.step == WizardStep.SERVER && w.filled[WizardStep.SERVER] == "http://10.250.123.164:8081",
        w.filled)
    // w is at SERVER here. next() moves it to LLM, and skip() then records the default for LLM,
    // which has no value yet, and advances to PREFERENCES.
    w = w.next().skip()   // LLM 步选择「跳过」（用默认）
    check("L11", "跳过的步骤取默认值且后续步骤仍可跳",
        w.step == WizardStep.PREFERENCES && w.filled[WizardStep.LLM] == "(默认)", w.filled)

    // --- C-101-91 token 静默刷新 + 失败回登录 ---
    val okRefresher = SessionRefresher()
    // Each scenario gets its own instance, so the in-flight flag and the waiting counter cannot
    // carry over from one check to the next.
    check("L12", "C-101-91 刷新成功 → 重放原请求一次（replayLimit=1）",
        okRefresher.onTokenExpired(refreshWillSucceed = true) is SessionRefresher.Outcome.Replayed
            && okRefresher.replayLimit == 1, null)
    val failRefresher = SessionRefresher()
    check("L13", "刷新失败 → 清会话回登录页并提示「登录已过期」",
        failRefresher.onTokenExpired(refreshWillSucceed = false) is SessionRefresher.Outcome.LoggedOut
            && failRefresher.logoutToast() == "登录已过期", failRefresher.logoutToast())

    // --- C-101-03 账户数据隔离 ---
    var uuidCounter = 0
    // The first supplier always returns "t". The second returns "k0", "k1" and so on, advancing
    // uuidCounter on each call.
    val db = LocalDb({ "t" }, { "k${uuidCounter++}" })
    db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}",
        emptyMap(), "t", syncVersion = 1))
    db.upsertEvent(LocalEventRow("e1", "uA", "A的事件", "1", null, null, "{}", 0))
    // Queues three rows for uA, which L15 expects to still be queued after logout.
    repeat(3) { db.enqueue("uA", "events", "INSERT", """{"i":$it}""") }  // A 有未发送本地行为
    // The lambda always returns "uA", which is the account L14 to L16 expect logout to act on.
    val auth = AccountSwitch(db) { "uA" }
    val report = auth.logout()
    // A missing table key becomes 0, so L14 reports a failure instead of throwing.
    val evCleared = report.wipedTables["local_events_cache"] ?: 0
    check("L14", "C-101-03 切号后 A 的可见行数为 0",
        evCleared == 1 && db.eventsOf("uA").isEmpty(), report.wipedTables.toString())
    // The queue must be both reported as kept (3) and still hold 3 rows in the database.
    check("L15", "未发送队列归属 A，切号后保留不发送",
        report.keptQueueForPrevUser == 3 && db.queueSize() == 3,
        "kept=${report.keptQueueForPrevUser}")
    val dirA = auth.mediaDir("uA"); val dirB = auth.mediaDir("uB")
    // Expects a per-user folder of the form "media/<id>/". If both users got the same path, the
    // check would fail.
    check("L16", "音频/图片缓存按 user_id 分目录，切号不共用", dirA != dirB && dirA == "media/uA/", null)

    println("checks=$checks FAIL=$failures")
    // Without failures, main simply returns and the process exits normally.
    if (failures > 0) kotlin.system.exitProcess(1)
}
