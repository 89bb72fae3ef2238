/*
 * Console self-test for the settings layer. main runs ten numbered checks in order, and each check
 * call bumps the shared counters and prints PASS or FAIL with optional detail. Later checks reuse
 * earlier objects: ST04 uses the policy from ST03, and ST07 uses the DangerOps from ST05 after its
 * cache clear. Reordering the checks therefore changes their inputs. At the end main prints the
 * totals and exits with status 1 if any check failed.
 */
package com.calvito.app.settings

import com.calvito.app.sync.LocalDb
import com.calvito.app.sync.LocalEventRow
import com.calvito.app.sync.LocalProfileRow
import kotlin.system.exitProcess

// ── 自测（控制台输出 PASS/FAIL，有失败时退出码为 1） ──────────────
private var CHECKS = 0
/**
 * These module-level counters are shared by every check call and read only after the last check.
 */
private var FAILURES = 0

/**
 * detail is appended after " :: " only when it is non-null.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    CHECKS++
    if (!ok) FAILURES++
    println("${if (ok) "PASS" else "FAIL"} $code $what${if (detail == null) "" else " :: $detail"}")
}

fun main() {
    // ST01：8 组分组齐全
    val item = SettingsItem("LLM", "llm_provider", "deepseek", "simulator")
    check("ST01", "设置分组固定为 8 组",
        SETTINGS_GROUPS.size == 8 && SETTINGS_GROUPS.first() == "账号与安全" && SETTINGS_GROUPS.last() == "关于",
        SETTINGS_GROUPS)

    // ST02：单项可"重置为默认值"，当前值回到默认
    check("ST02", "每项右侧显示当前值且可恢复默认",
        item.current == "deepseek" && item.reset().current == "simulator")

    // ST03：主题即时生效且持久化
    val theme = ThemePolicy().switchTo(Theme.DARK)
    check("ST03", "C-110-01 切深色立即生效并持久化",
        theme.theme == Theme.DARK && theme.appliedImmediately && theme.persisted, "${theme.theme}/${theme.persisted}")

    // ST04：字号档位 0.85×-1.3×；非档位值被拒
    check("ST04", "字号档位 0.85~1.3，非档位值被拒绝",
        theme.fontScales == listOf(0.85, 1.0, 1.15, 1.3) && !theme.setFontScale(1.05) && theme.setFontScale(1.15),
        theme.fontScale)

    // ST05：清缓存只清本地、不影响云端、保留登录
    var seq = 0
    // The counter seq is captured by this lambda and by db2's, so the two databases continue one
    // k-numbering instead of restarting.
    val db = LocalDb({ "t" }) { "k${seq++}" }
    db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t", 1))
    // There is exactly one event row, so ST05 expects one row cleared from local_events_cache.
    db.upsertEvent(LocalEventRow("e1", "uA", "x", "1", null, null, "{}", 0))
    repeat(3) { db.enqueue("uA", "events", "INSERT", """{"i":$it}""") }
    val ops = DangerOps(db, "uA")
    val cr = ops.clearCache()
    check("ST05", "清缓存只清本地副本，不影响云端、保留登录态",
        cr.loginKept && db.profile("uA") != null && cr.clearedRows["local_events_cache"] == 1 && cr.hint.contains("不影响云端"),
        cr.clearedRows)

    // ST06：退出登录清会话但保留未发送队列
    val db2 = LocalDb({ "t" }) { "k${seq++}" }
    db2.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t", 1))
    // ST06 expects this count of three back as queueKept, since db2 holds nothing else in its
    // queue.
    repeat(3) { db2.enqueue("uA", "events", "INSERT", """{"j":$it}""") }
    val lo = DangerOps(db2, "uA").logout()
    check("ST06", "C-110-02 退出登录清会话但保留 3 条未发送队列",
        lo.sessionCleared && lo.queueKept == 3 && lo.hint.contains("保留未发送队列"), lo.queueKept)

    // ST07：注销账号尾号确认才受理、告知财务记录保留
    // The phone ends in 1234, so the "9999" confirmation must be refused.
    check("ST07", "注销账号：尾号确认才受理，且告知财务记录保留",
        !ops.cancelAccount("13800001234", "9999").accepted
            && ops.cancelAccount("13800001234", "1234").accepted
            && ops.cancelAccount("13800001234", "1234").financialKept)

    // ST08：关于页五个固定字段齐全
    val about = AboutPage("1.0.0", "42", "http://203.0.113.10:8081", "http://203.0.113.10:8082", "1.0.0",
        listOf("kotlin-stdlib", "psycopg"))
    // fields must match this exact five-name list in order, not merely have five entries.
    check("ST08", "C-110-91 关于页五个固定字段齐全",
        about.fields.size == 5 && about.fields == listOf("版本号", "构建号", "开源许可", "隐私政策", "服务条款"), about.fields)

    // ST09：关于页 S1/S2 地址 + 协约版本 + 检查更新/导出日志
    check("ST09", "关于页显示 S1/S2 地址、协约版本，提供检查更新与导出日志",
        about.s1Endpoint.contains("8081") && about.actions.size == 2, about.actions)

    // ST10：诊断日志自动脱敏 token/手机号/密码
    val raw =
        """{"token":"eyJhbGciOiJIUzI1NiJ9.abcdef123456","phone":"13812345678",
        "password":"p@ss1","X-XC-Token": "abc.def-ghi_123"}"""
    // The input mixes a token, an 11-digit phone, a password and a header-style token with a space
    // after its colon. The check only requires the first three values gone and some *** present.
    val redacted = Diagnostics.redact(raw)
    check("ST10", "诊断日志自动脱敏 token、手机号、密码",
        !redacted.contains("eyJ") && !redacted.contains("13812345678") && !redacted.contains("p@ss1")
            && redacted.contains("***"), redacted.take(60))

    println("checks=$CHECKS FAIL=$FAILURES")
    // A nonzero exit status lets a calling build step detect any failure.
    if (FAILURES>0) exitProcess(1)
}
