/*
 * Runs a console self-test of the health tab's view models, comparing their derived values against
 * fixed expectations. Each assertion goes through check, which updates two shared top-level
 * counters and prints one PASS or FAIL line. main builds fixtures for rings, the bio-age chart,
 * metric cards, medication rows, exam items and sharing, and checks them in order. Because the
 * counters are process-wide, main should run once per process. It prints the totals and then
 * throws if anything failed.
 */
package com.calvito.app.health

/**
 * 健康主 Tab 的 view 层自检：逐项打印 PASS/FAIL，最后汇总；有失败即抛异常。
 */
private var checks = 0
/**
 * Counts only the checks that did not pass, so it never exceeds checks.
 */
private var failures = 0

/**
 * detail is appended after " :: " only when it is non-null. A failing check is counted and printed
 * but does not stop the run.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    checks++
    if (!ok) failures++
    println("${if (ok) "PASS" else "FAIL"} $code $what${if (detail == null) "" else " :: $detail"}")
}

/**
 * Every check runs even after an earlier failure. The only abort is the error call after the
 * summary line.
 */
fun main() {
    // ── 三环没数 ───────────────────────────
    val empty = HealthRing.of("sleep", null)
    check("H01", "分数为 NULL 时是灰环", empty.color == "grey", empty.color)
    check("H02", "灰环写「数据不足」而不是 0", empty.text == "数据不足" && empty.displayValue == null, empty.text)
    check("H03", "灰环带 isInsufficient 标记（前端据此不画进度弧）", empty.isInsufficient)

    // ── 有采集 ────────────────────────────
    val sleep = HealthRing.of("sleep", 82.5, formulaVersion = "h1-2026.11")
    // Expects half-up rounding: 82.5 must show as 83. Half-to-even rounding would give 82.
    check("H04", "82.5 分四舍五入显示 83（不是 82）", sleep.displayValue == 83, sleep.displayValue)

    val clipped = HealthRing.of("load", 130.0)
    // Expects clamping rather than rejection: 130.0 shows as 100 and -8.0 shows as 0.
    check("H05", "分数显示范围锁在 0..100", clipped.displayValue == 100 &&
        HealthRing.of("load", -8.0).displayValue == 0)

    check("H06", "三环 key 固定为 sleep/state/load", HealthRing.KEYS == listOf("sleep", "state", "load"))

    // ── 点环进详情 ───────────────────────────
    check("H07", "点环进同一天详情页",
        HealthRing.detailRoute("state", "2026-11-09") == "xc://health/detail?ring=state&day=2026-11-09")

    // ── 成长曲线 ───────────────────────────
    val chart = BioAgeChart(points = listOf(
        BioAgePoint("2026-11-08", 35.5, 0.42, "h1-2026.11"),
        BioAgePoint("2026-11-09", null, null, "h1-2026.11"),   // 这天数据不足
    ))
    check("H08", "小成年龄区是双纵轴、两条曲线、颜色不同且带图例",
        chart.valid, "${chart.axis}/${chart.series}/${chart.colors}")
    // withDays accepts only 7, 30 or 90. A value such as 45 must fall back to the default of 30
    // rather than pass through.
    check("H09", "默认近 30 天，可切 7/30/90", chart.days == 30 &&
        chart.withDays(7).days == 7 && chart.withDays(90).days == 90 && chart.withDays(45).days == 30,
        chart.withDays(45).days)
    val tip = chart.tooltip("2026-11-08")
    check("H10", "点数据点显示数值与 formula_version", tip != null && tip.contains("h1-2026.11"), chart.tooltip("2026-11-08"))
    val gap = chart.tooltip("2026-11-09")
    // This point has null values, so the tooltip must carry the insufficient-data text instead of
    // a number.
    check("H11", "数据不足的那天不编造数值", gap != null && gap.contains("数据不足"), chart.tooltip("2026-11-09"))

    // ── 指标卡 ─────────────────────────────
    val card = MetricCard("HEART_RATE", 68.0, "bpm", measuredAt = "2026-11-09T01:02:00Z")
    check("H12", "指标卡六个动作齐全且不重名",
        card.actionCount == 6 && card.actions.distinct().size == 6, card.actions)
    check("H13", "当前值三件套（数值+单位+测量时间）齐全", card.currentComplete)

    val pending = MetricCard("HRV", 52.0, "ms", measuredAt = "2026-11-09T01:02:00Z", analysisState = "PENDING")
    check("H14", "模型未返回时写「分析生成中」且允许重试",
        pending.whyAndHow == "分析生成中" && pending.canRetryAnalysis)
    check("H15", "分析失败可重试，不假装有结论",
        MetricCard("HRV", 52.0, "ms", "x", "FAILED").whyAndHow == "分析失败，可重试")
    check("H16", "生成成功时带生成时间（用户要知道结论有多旧）",
        MetricCard("HRV", 52.0, "ms", "x", "READY",
            "近期偏高", "2026-11-09 09:00").whyAndHow.contains("2026-11-09 09:00"))
    // Both calls pass the same first argument in milliseconds. A later value 30,000 ms away must
    // not need a new measurement, while one 70,000 ms away must.
    check("H17", "60 秒内不重复下发「立即检测」",
        !card.needsMeasurement(1_000_000L, 1_030_000L) && card.needsMeasurement(1_000_000L, 1_070_000L))

    // ── 药单 ───────────────────────────────
    val row = MedicationRow("m1", "e1", "降压药", "1 片", "2026-11-09T08:00:00Z", taken = false, eventStatus = "1")
    check("H18", "点已服前按钮可点、文案是「已服」", row.buttonEnabled && row.buttonText == "已服")
    val done = row.afterTaken()
    // done comes from afterTaken, so this verifies that copy carried the fixed status and the
    // taken flag.
    check("H19", "点已服后事件置 7 且 occurred=true", done.statusAfterTaken == "7" &&
        done.occurredAfterTaken && done.taken)
    check("H20", "点已服后按钮变「已服 ✓」且禁用", done.buttonText == "已服 ✓" && !done.buttonEnabled)
    // Timestamps are compared as plain ISO strings. 07:30 sorts before the scheduled 08:00, so
    // confirmation is required; 09:00 sorts after it, so it is not.
    check("H21", "未到时间提前点需要二次确认",
        row.requiresConfirm("2026-11-09T07:30:00Z") && !row.requiresConfirm("2026-11-09T09:00:00Z"))
    check("H22", "已服的记录不再要求确认", !done.requiresConfirm("2026-11-09T07:00:00Z"))

    // ── 体检 ───────────────────────────────
    val items = listOf(
        ExamItem("x1", "体检报告.pdf", "application/pdf", "2026-11-01", "PARSING", 40),
        ExamItem("x2", "血常规.png", "image/png", "2026-11-05", "PARSED", 100),
    )
    val exam = ExamSection(items)
    check("H23", "体检区三个动作：查看原件/上传/分析",
        exam.actionCount == 3 && exam.actions == listOf("查看原件", "上传", "分析"), exam.actions)
    check("H24", "解析没完成时「分析」不可点",
        !exam.canAnalyze(exam.items[0]) && exam.canAnalyze(exam.items[1]))
    check("H25", "解析进度按状态给文案",
        exam.progressText(exam.items[0]) == "解析中 40%" && exam.progressText(exam.items[1]) == "解析完成",
        exam.progressText(exam.items[0]))

    // ── 共享 ───────────────────────────────
    val sharing = SharingView(listOf("steps"), listOf("steps", "hr", "sleep"))
    check("H26", "只展示被授权的字段（hr 未授权即不可见）",
        sharing.visibleFields() == listOf("steps") && !sharing.isVisible("hr"), sharing.visibleFields())
    check("H27", "未授权项不出现「无权限」占位（只返回白名单字段）",
        !sharing.visibleFields().contains("hr"))
    check("H28", "紧急联系人不需要账号", !sharing.requiresAccount())
    check("H29", "共享字段全集固定，不允许页面自造字段",
        SharingView.ALL_FIELDS == listOf("steps", "hr", "spo2", "sleep", "stress", "bio_age"))

    println("checks=$checks FAIL=$failures")
    // error throws IllegalStateException, so any failure ends the run abnormally after the
    // summary.
    if (failures > 0) error("$failures checks failed")
}
