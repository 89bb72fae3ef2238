/*
 * Runs ten navigation checks, N01–N10, against three NavGraph instances and prints one PASS or
 * FAIL line per check, then a total. Each check reads button states or back targets from a graph
 * and compares them with expected labels, reasons or pages. check() counts results in two
 * file-level counters, so the summary is only right after every check has run.
 */
package com.calvito.app.nav

import kotlin.system.exitProcess

/** nav 自验地图：N01–N10。 */
private var checks = 0
private var failures = 0

/**
 * Adds " :: detail" only when detail is non-null, so check("N03", ..., true) prints just "PASS
 * N03" and its description.
 */
private fun check(code: String, what: String, ok: Boolean, detail: Any? = null) {
    checks++
    if (!ok) failures++
    println("${if (ok) "PASS" else "FAIL"} $code $what${detail?.let { " :: $it" } ?: ""}")
}

fun main() {
    val graph = NavGraph("USER", true, 1)
    // N04–N06 expect this graph to show 绑定手环 enabled and 立即测量 and 分享 grayed out.
    val plainGraph = NavGraph("USER", false, 0)
    val opsGraph = NavGraph("OPS", true, 1)

    // N01 所有页面按钮有真实动作或按权限/状态置灰
    val allPages = Page.values().toList()
    val badButtons = allPages.flatMap { graph.buttons(it) }.count { it.enabled && it.action.isBlank() }
    // A button fails N01 if it is enabled with a blank action, or disabled with a blank reason;
    // both counts must be zero.
    val grayNoReason = allPages.flatMap { graph.buttons(it) }
        .count { !it.enabled && it.disabledReason.isBlank() }
    check("N01", "所有页面的按钮要么有真实动作要么按权限/状态置灰",
        badButtons == 0 && grayNoReason == 0, "dead=$badButtons noReason=$grayNoReason")

    // N02 每个非根页面有返回上级目标
    val rootPages = listOf(Page.LOGIN, Page.HOME)
    // Any page other than LOGIN or HOME with a null back target fails, and the detail lists those
    // pages.
    val noBack = allPages.filter { it !in rootPages && graph.back(it) == null }
    check("N02", "每个非根页面都有「返回上级」目标", noBack.isEmpty(), noBack)

    // N03 根页面没有返回
    check("N03", "根页面没有返回上级（登录页/主页）",
        graph.back(Page.LOGIN) == null && graph.back(Page.HOME) == null)

    // N04 未绑定时「绑定手环」可用
    val bind = plainGraph.buttons(Page.HOME).first { it.label == "绑定手环" }
    // first() throws NoSuchElementException if the label is missing, which stops main before the
    // summary prints.
    check("N04", "未绑定时「绑定手环」按钮可用（入口常在）", bind.enabled)

    // N05 未绑定时「立即测量」置灰并说明原因
    val measure = plainGraph.buttons(Page.HEALTH).first { it.label == "立即测量" }
    check("N05", "未绑定时「立即测量」置灰并说明原因",
        !measure.enabled && measure.disabledReason == "未绑定手环", measure.disabledReason)

    // N06 无团队时分享置灰（R-109-02 与 P1-09 同口径）
    val share = plainGraph.buttons(Page.MEETING_LIST).first { it.label == "分享" }
    check("N06", "无团队时分享置灰（R-109-02 与 P1-09 同口径）",
        !share.enabled && share.disabledReason == "先加入团队", share.disabledReason)

    // N07 非本人角色无注销入口
    val logout = opsGraph.buttons(Page.SETTINGS).first { it.label == "注销账号" }
    check("N07", "非本人角色无注销入口（权限置灰）",
        !logout.enabled && logout.disabledReason == "仅本人可注销", logout.disabledReason)

    // N08 主页四个底栏入口固定
    check("N08", "主页四个底栏入口固定",
        graph.homeTabs == listOf("小成", "生活", "健康", "我的"), graph.homeTabs)

    // N09 分享选择页返回到会议详情；会议详情返回到会议列表
    check("N09", "分享选择页返回到会议详情、会议详情返回到会议列表",
        graph.back(Page.SHARE_PICKER) == Page.MEETING_DETAIL
            && graph.back(Page.MEETING_DETAIL) == Page.MEETING_LIST)

    // N10 关于页返回到设置页
    check("N10", "关于页返回到设置页", graph.back(Page.ABOUT) == Page.SETTINGS)

    println("checks=$checks FAIL=$failures")
    // Exit code 1 on any failure lets a calling script detect it; otherwise main returns normally.
    if (failures > 0) exitProcess(1)
}
