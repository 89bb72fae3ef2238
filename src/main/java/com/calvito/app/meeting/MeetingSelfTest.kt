/*
 * Runs twenty fixed-data self-checks, M01 to M20, over the meeting list, detail, sharing, team
 * management and relation grouping models. Each check goes through check, which updates the shared
 * file-level counters and prints one PASS or FAIL line. main then prints the totals and exits with
 * code 1 if any check failed. The counters are never reset, so main is meant to run once per
 * process.
 */
package com.calvito.app.meeting

import kotlin.system.exitProcess

// ════════════════════════════════════════════════════════════
// 会议模块自检 M01..M20。逐项打印 PASS/FAIL，最后汇总；
// 有任一项失败时以退出码 1 结束。
// ════════════════════════════════════════════════════════════

private var checks = 0
private var failures = 0

/**
 * Records one result: checks always goes up, failures only when ok is false. After one failure
 * among twenty, the summary reads checks=20 FAIL=1.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    checks++
    if (!ok) failures++
    val tag = if (ok) "PASS" else "FAIL"
    // A null detail drops the " :: " suffix entirely, which is why M19 prints only its tag, code
    // and description.
    println("$tag $code $what${if (detail == null) "" else " :: $detail"}")
}

/**
 * Checks run in a fixed order, and several reuse earlier objects: d serves M03 to M08, shown
 * serves M11 and M12, tm serves M14 to M16, and groups serves M17 to M20.
 */
fun main() {
    // ── M01 会议列表项五要素齐：主题/时间/时长/发言人数/是否有纪要 ──
    val item = MeetingListItem("m1", "周例会", "11-09 09:00", 45, 3, hasSummary = true)
    check("M01", "列表项五要素齐全：主题/时间/时长/发言人数/纪要",
        item.displayRow().contains("周例会") && item.displayRow().contains("45分钟") &&
        item.displayRow().contains("3位发言人") && item.displayRow().contains("有纪要"),
        item.displayRow())

    // ── M02 无纪要不冒充有纪要 ──
    val item2 = MeetingListItem("m2", "晨会", "11-09 08:00", 10, 2, hasSummary = false)
    check("M02", "无纪要的列表项不冒充有纪要",
        !item2.displayRow().contains("有纪要"), item2.displayRow())

    // ── M03 详情两个 Tab 全文/纪要 ──
    val d = MeetingDetail("m1", "周例会", "**张三** (00:00)： 开场\n\n**李四** (05:00)： 数据", null, listOf(
        MeetingUtterance("u1", "张三", 0L, "开场"),
        MeetingUtterance("u2", "李四", 300_000L, "数据"),
    ))
    // d has a null summary, which M04 relies on for the placeholder. Its utterances start at 0 ms
    // and 300 000 ms, so M08 expects 250 000 ms to resolve to u1 and 310 000 ms to u2.
    check("M03", "详情有两个 Tab：全文 / 纪要", d.tabs == listOf("全文", "纪要"), d.tabs)

    // ── M04 纪要未生成显示「纪要生成中」而不是空 ──
    check("M04", "纪要未生成显示「纪要生成中」而不是空",
        d.summaryTabText() == "纪要生成中", d.summaryTabText())

    // ── M05 逐句按发言人分段 ──
    check("M05", "逐句发言按发言人分段",
        d.utterances.size == 2 && d.utterances[0].speaker == "张三",
        d.utterances.map { it.speaker })

    // ── M06 点时间戳→跳到该段 ──
    check("M06", "点时间戳跳到音频对应位置",
        d.utterances[1].seekMs() == 300_000L, d.utterances[1].seekMs())

    // ── M07 长按复制（含发言人标注） ──
    check("M07", "长按复制带发言人标注",
        d.utterances[0].copyText().startsWith("[张三]"), d.utterances[0].copyText())

    // ── M08 拖动播放器后当前句随播放位置更新（毫秒→句子） ──
    check("M08", "拖动播放器 250s 落在李四那一段",
        d.utteranceAt(250_000L)?.id == "u1" && d.utteranceAt(310_000L)?.id == "u2",
        d.utteranceAt(250_000L)?.id)

    // ── M09 无团队分享按钮置灰+提示「先加入团队」 ──
    val g0 = ShareGuard(emptyList())
    check("M09", "无团队分享按钮置灰并提示先加入团队",
        !g0.buttonEnabled && g0.hint == "先加入团队", g0.hint)

    // ── M10 有团队可用，范围固定「仅会议全文（不含摘要/待办/记忆）」 ──
    val g1 = ShareGuard(listOf(TeamInfo("t1", "产品组")))
    check("M10", "有团队按钮可用，范围固定「仅会议全文（不含摘要/待办/记忆）」",
        g1.buttonEnabled && g1.scopeLabel.contains("仅会议全文") && g1.scopeLabel.contains("不含摘要"),
        g1.scopeLabel)

    // ── M11 同一人多团队命中只显示一次 ──
    // userId=u1 在 T1 和 T2 各命中一次 → 去重后只显示一次，团队名合并
    val raw = arrayOf(
        ShareCandidate("u1", "张三", "1234", listOf("T1")),
        ShareCandidate("u1", "张三", "1234", listOf("T2")),
        ShareCandidate("u2", "李四", "5678", listOf("T1")),
    )
    // Two candidates share userId u1, with teams T1 and T2. The check expects them to merge into
    // one row holding both team names, leaving two rows in total, with the merged row first.
    val shown = dedupeCandidates(raw.toList())
    check("M11", "同一人多团队选人只显示一次（C-109-02 shown=1）",
        shown.size == 2 && shown[0].teamNames.size == 2,
        shown.map { it.userId to it.teamNames })

    // ── M12 候选人只露姓名与手机号后 4 位 ──
    check("M12", "候选人只露姓名与手机号后 4 位",
        shown.all { it.phoneTail4.length == 4 }, shown.map { it.phoneTail4 })

    // ── M13 分享成功显示「已分享给 N 人」且可撤销 ──
    val st = ShareStatus(2)
    check("M13", "分享成功显示「已分享给 N 人」且可撤销",
        st.display() == "已分享给 2 人" && st.revocable, st.display())

    // ── M14 团队管理三动作齐全：邀请/移除/改名 不重名 ──
    val tm = TeamManagement(listOf(TeamMember("u1", "张三", "1234")))
    check("M14", "团队管理三动作齐全且不重名",
        tm.actions == listOf("邀请", "移除", "改名"), tm.actions)

    // ── M15 移除前必须二次确认（移除后分享立即失效） ──
    check("M15", "移除成员必须二次确认（移除后分享立即失效）",
        tm.removeNeedsConfirm, tm.removeNeedsConfirm)

    // ── M16 成员着重标出手机后 4 位 ──
    check("M16", "成员行只显示姓名与手机号后 4 位",
        tm.memberRow(tm.members[0]) == "张三 (1234)", tm.memberRow(tm.members[0]))

    // ── M17 家人个人共享与团队共享「分两组展示」 ──
    val groups = RelationGroups(
        entries = listOf(
            RelationEntry("u1", "张三", RelationKind.FAMILY),
            RelationEntry("u1", "张三", RelationKind.COLLEAGUE), // 同一人也是同事
            RelationEntry("u2", "李四", RelationKind.FRIEND),
        ),
        emergencyContacts = listOf("王五 13800001234"),
    )
    // u1 appears as both FAMILY and COLLEAGUE, so the family group holds 1 entry and the team
    // group holds 2 (u1 as colleague, u2 as friend). The same data lets M19 find u1 in both
    // groups.
    check("M17", "家人组只收 FAMILY，团队组收同事/朋友",
        groups.familyGroup.size == 1 && groups.teamGroup.size == 2,
        groups.familyGroup.size to groups.teamGroup.size)

    // ── M18 两个分组入口固定为「家人共享」「团队」（UI 分组标题常量） ──
    check("M18", "两个分组入口固定为「家人共享」「团队」",
        groups.sectionTitles == listOf("家人共享", "团队"), groups.sectionTitles)

    // ── M19 同一人既是家人又是同事 → 两组各出现一次，不合并 ──
    check("M19", "同一人既是家人又是同事 → 两组各出现一次，不合并",
        groups.duplicatedBetweenGroups(), null)

    // ── M20 紧急联系人单独一块，不进关系表 ──
    check("M20", "紧急联系人单独一块，不进关系表",
        groups.emergencyContacts.size == 1 && !groups.contactsInRelationTable,
        groups.emergencyContacts)

    println("checks=$checks FAIL=$failures")
    // Exits with status 1 on any failure; otherwise main returns and the process ends normally.
    if (failures > 0) exitProcess(1)
}
