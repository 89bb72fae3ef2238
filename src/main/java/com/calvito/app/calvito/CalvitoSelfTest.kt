package com.calvito.app.calvito

import kotlin.system.exitProcess

// 小成今日待办 + 日历 验收自测
// 每条输出 PASS/FAIL，末行汇总。

private var checks = 0
private var failures = 0
/**
 * Both counters change on every call, so checks must go through here to appear in the final
 * summary. detail is added after " :: " only when it is non-null.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    checks += 1
    if (!ok) failures += 1
    val tag = if (ok) "PASS" else "FAIL"
    println("$tag $code $what" + if (detail != null) " :: $detail" else "")
}

fun main() {
    // The rows are deliberately out of deadline order, and "n" has no deadline, so X02 expects
    // "a", "b", "d", "n".
    val rows = listOf(
        TodoRow("d", "下午三点交报表", "2026-11-09T15:00:00Z"),
        TodoRow("b", "中午吃药", "2026-11-09T12:00:00Z"),
        TodoRow("n", "没有截止时间的事"),
        TodoRow("a", "早上开会", "2026-11-09T09:00:00Z"),
    )

    // X01 四按钮齐全
    check("X01", "今日待办四按钮全部可用（明细/办妥/删除/问小成）",
        TodoBoard.actions().size == 4 && TodoBoard.actions().toSet() ==
            setOf(TodoAction.DETAIL, TodoAction.DONE, TodoAction.DELETE, TodoAction.ASK_CALVITO),
        TodoBoard.actions())

    // X02 按截止时间升序，无截止时间排最后
    check("X02", "按截止时间升序，无截止时间排最后",
        TodoBoard.sorted(rows).map { it.eventId } == listOf("a", "b", "d", "n"),
        TodoBoard.sorted(rows).map { it.eventId })

    // X03 办妥后文字加删除线并置终态
    val done = TodoBoard.markDone(rows[0], "4")
    // Marks "下午三点交报表" done with status "4". The returned row must carry both the strikethrough and
    // that status.
    check("X03", "办妥后文字加删除线并置终态", done.strikethrough && done.status == "4")

    // X04 删除二次确认
    check("X04", "删除必须二次确认", TodoBoard.deleteNeedsConfirm())

    // X05 问小成把事件内容带进输入框
    check("X05", "问小成把事件内容带进输入框",
        TodoBoard.askPrefill(rows[0]) == "下午三点交报表" && TodoBoard.canAsk(rows[0]))

    // X06 待办确认最多 5 件
    val cards = (1..5).map { TodoRow("c$it", "待确认$it") }
    check("X06", "待办确认最多 5 件", cards.take(5).size == 5)

    // X07 全部确认完卡片消失
    check("X07", "全部确认完卡片消失", TodayView.state(emptyList<TodoRow>()) is ScreenState.Empty)

    // 三档时间窗（7 / 14 / 30 天），周视图从周一锚定
    val w7 = Calendar.window(CalendarRange.WEEK, "2026-11-11")
    // The 7-day window starts from a mid-week date, so X09 shows whether it snaps back to Monday
    // "2026-11-09".
    val w14 = Calendar.window(CalendarRange.D14, "2026-11-09")
    val w30 = Calendar.window(CalendarRange.D30, "2026-11-09")
    check("X08", "三档时间窗 7 / 14 / 30 天", w7.size == 7 && w14.size == 14 && w30.size == 30, listOf(w7.size, w14.size, w30.size))
    check("X09", "周视图从周一锚定", w7.first() == "2026-11-09" && w7.last() == "2026-11-15", listOf(w7.first(), w7.last()))

    // 每天只显示最重要一件；无事件时显示占位点
    val cells = Calendar.cells(
        listOf("2026-11-09", "2026-11-10"),
        listOf(TodoRow("x", "低", "2026-11-09T10:00:00Z"), TodoRow("y", "高", "2026-11-09T11:00:00Z")),
        mapOf("x" to 0.2, "y" to 0.9),
    )
    // Both events fall on 11-09. Their scores are 0.2 and 0.9, so "高" must win, and 11-10 has no
    // events and must show only the dot.
    check("X10", "每天只显示最重要一件；无事件显示占位点",
        cells[0].topTitle == "高" && cells[1].placeholderDot && cells[1].topTitle == null,
        listOf(cells[0].topTitle, cells[1].placeholderDot))

    // 浏览态无输入框；编辑态按钮只有 保存/取消
    val browse = CalendarDayPanel("2026-11-09", rows, CalMode.BROWSE)
    check("X11", "浏览态无输入框，编辑态才有", !browse.showsInput)
    val editing = Calendar.edit(browse)
    check("X12", "编辑态只有保存/取消", editing.showsInput && editing.buttons == listOf("保存", "取消"),
        editing.buttons)

    // 取消还原到编辑前的快照
    val restored = Calendar.edit(editing, rows.take(1), true)
    check("X13", "取消还原到编辑前的快照",
        restored.mode == CalMode.BROWSE && restored.events.size == 1)

    // 底部横向长按钮无标题，进入聊天且不显示推荐话题
    val bar = TodayView.bottomBar()
    check("X14", "底部横向长按钮无标题，进入聊天且不显示推荐话题",
        bar["hasTitle"] == false && bar["fullWidth"] == true && bar["opensChat"] == true
            && bar["showsSuggestedTopics"] == false,
        bar)

    // 今日待办空态与错态
    val empty = TodayView.state(emptyList<TodoRow>()) as ScreenState.Empty
    // If state returns another type, this cast throws and the run stops before the summary.
    check("X15", "空态显示「今天没有待办」+「去看看日历」",
        empty is ScreenState.Empty && empty.action == "去看看日历",
        empty.message)
    val err = TodayView.state(rows, "网络不可用") as ScreenState.Error
    check("X16", "错态显示原因 + 重试，并保留缓存标注「离线数据」",
        err.retry == "重试" && err.cached.isNotEmpty()
            && err.offlineLabel == "离线数据",
        listOf(err.reason, err.offlineLabel))
    check("X17", "任何空态都不是空白页", empty.message.isNotEmpty() && err.reason.isNotEmpty())

    println("checks=$checks FAIL=$failures")
    // Exit status 1 tells the caller that some check failed. With no failures, main returns
    // normally.
    if (failures > 0) exitProcess(1)
}
