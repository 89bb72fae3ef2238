/*
 * Runs a console self-test of status grouping, the confirmation queue, the playback window, the
 * card border, the undo window and tab filtering. Each check prints PASS or FAIL with its id and
 * optional detail, and bumps shared counters. main ends by printing the totals and exits with
 * status 1 if any check failed, so a script can gate on the result.
 */
package com.calvito.app.life

/**
 * File-level counters shared by check and the summary at the end of main; nothing resets them, so
 * main is meant to run once per process.
 */
private var checks = 0; private var failures = 0
private fun check(id: String, name: String, ok: Boolean, detail: Any? = null) {
    checks++; if (!ok) failures++
    println("${if (ok) "PASS" else "FAIL"} $id $name${if (detail == null) "" else " :: $detail"}")
}

fun main() {
    // ---------- 状态分组 ----------
    check("L01", "九个状态四组划分：并集=1..9 且交集为空", StatusGroups.isPartition(), StatusGroups.all())
    check("L02", "todo={1,3}", StatusGroups.statuses(StatusGroup.TODO) == listOf("1", "3"))
    check("L03", "done={4,6,7,9}", StatusGroups.statuses(StatusGroup.DONE) == listOf("4", "6", "7", "9"))
    check("L04", "expired={5,8}", StatusGroups.statuses(StatusGroup.EXPIRED) == listOf("5", "8"))
    check("L05", "confirm={2} 且不进任何其它组",
        StatusGroups.of("2") == StatusGroup.CONFIRM && StatusGroups.statuses(StatusGroup.TODO).none { it == "2" })
    check("L06", "终态 4/5/6/7/8/9 不回退", listOf("4", "5", "6", "7", "8", "9").all(StatusGroups::isTerminal) &&
        !StatusGroups.isTerminal("1"))

    // ---------- 确认卡队列 ----------
    val q = ConfirmationQueue(confirmMax = 5)
    // Confidence rises with the index, from 0.45 for ev-1 to 0.75 for ev-7, so ev-7 should lead
    // and two items fall past the cap of 5.
    val items = (1..7).map { ConfirmationItem("ev-$it", confidence = 0.4 + it * 0.05, title = "事件$it") }
    check("L07", "确认队列最多 confirm_max=5 条", q.visible(items).size == 5, q.visible(items).size)
    check("L08", "一次只渲染第一条（importance/confidence 最高）", q.card(items)?.eventId == "ev-7", q.card(items)?.eventId)
    // Acting on ev-7 leaves six items, so the check expects five still visible with ev-6 now on
    // top.
    val after = q.afterAction(items, eventId = "ev-7")
    check("L09", "确认一条后立即补位，仍是 5 条", q.visible(after).size == 5 && q.card(after)?.eventId == "ev-6",
        q.visible(q.afterAction(items, eventId = "ev-7")).size)
    check("L10", "队列为空 → 卡片整体消失，不画占位", !q.cardVisible(emptyList()) && q.card(emptyList()) == null)

    // ---------- 回放窗 + 跑马灯边框 ----------
    val window = PlaybackWindow.of(30_000L, 40_000L)
    check("L11", "回放窗前后各留 5 秒", window == (25_000L to 45_000L), window)
    // The start of 2000 minus the 5000 pad clamps to 0, while the end becomes 3000 plus 5000,
    // which is 8000.
    check("L12", "回放窗不为负（片段从 0 开始）", PlaybackWindow.of(2_000L, 3_000L) == (0L to 8_000L),
        PlaybackWindow.of(2_000L, 3_000L))
    check("L13", "没有来源片段 → 不给回放窗（不编造位置）", PlaybackWindow.of(null, null) == null)
    check("L14", "卡片在屏时边框跑马灯运行，确认后停止",
        CardBorder.state(items.first(), confirmed = false) == MarqueeState.RUNNING &&
            CardBorder.state(items.first(), confirmed = true) == MarqueeState.STOPPED &&
            CardBorder.state(null, confirmed = false) == MarqueeState.STOPPED)

    // ---------- 删除撤销窗 ----------
    val u = UndoWindow(seconds = 3)
    // The deletion is offered at 1000 ms; 3000 is 2000 ms later and inside 3 seconds, while 5500
    // is 4500 ms later and outside.
    u.offer(nowMs = 1_000L)
    check("L15", "删除后 3 秒内可撤销，超时不可", u.canUndo(3_000L) && !u.canUndo(5_500L),
        listOf(u.canUndo(3_000L), u.canUndo(5_500L)))

    // ---------- 按状态分组筛选 ----------
    val events = listOf(
        LifeEvent("a", "买菜", "1", "LIFE", 0.3, "2026-11-09"),
        LifeEvent("b", "待确认的事", "2", "LIFE", 0.8, "2026-11-09"),
        LifeEvent("c", "开会", "3", "WORK", 0.7, "2026-11-09"),
        LifeEvent("d", "吃药", "6", "HEALTH", 0.9, "2026-11-09"),
        LifeEvent("e", "过期的事", "8", "LIFE", 0.2, "2026-11-06"),
    )
    check("L16", "待办 tab 只含 1/3", LifeFilters.forGroup(events, StatusGroup.TODO).map { it.id } == listOf("a", "c"))
    check("L17", "办妥 tab 只含 4/6/7/9", LifeFilters.forGroup(events, StatusGroup.DONE).map { it.id } == listOf("d"))
    check("L18", "过期 tab 只含 5/8", LifeFilters.forGroup(events, StatusGroup.EXPIRED).map { it.id } == listOf("e"))
    check("L19", "待确认 tab 只含 2，且不出现在其它 tab",
        LifeFilters.toConfirm(events).map { it.id } == listOf("b") &&
            StatusGroup.entries.filter { it != StatusGroup.CONFIRM }
                .none { g -> LifeFilters.forGroup(events, g).any { ev -> ev.status == "2" } })

    println("checks=$checks FAIL=$failures")
    if (failures > 0) kotlin.system.exitProcess(1)
}
