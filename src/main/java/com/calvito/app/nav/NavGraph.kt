/*
 * Lists the action buttons for each Page and that page's back route, using a role, a device-bound
 * flag and a team count that are fixed when the graph is built. buttons() works out each
 * ButtonSpec's enabled flag and disabledReason from that state; back() returns the parent page.
 * Both are `when` expressions over Page with no else branch, so Kotlin requires a branch for every
 * Page value, and a new page needs entries in both methods. For example, teams = 0 disables every
 * share button with the reason "先加入团队".
 */
package com.calvito.app.nav

/**
 * 前端路由图 + 按钮能力。
 * 分享按钮的可用性由团队数决定。
 */
class NavGraph(
    /** 当前身份角色，决定注销账号是否可用。 */
    private val role: String,
    /** 当前是否已绑定手环。 */
    private val boundDevice: Boolean,
    /** 当前所属团队数（0 则分享按钮禁用）。 */
    private val teams: Int,
) {
    /** 底部主 Tab。 */
    val homeTabs: List<String> = listOf("小成", "生活", "健康", "我的")

    /** 目标页 → 可用按钮声明。 */
    fun buttons(page: Page): List<ButtonSpec> = when (page) {
        // Buttons with no state condition pass only a label, `true` and a named action, so
        // disabledReason keeps its default.
        Page.LOGIN -> listOf(
            ButtonSpec("登录", true, action = "auth.login"),
            ButtonSpec("发送验证码", true, action = "auth.verify_code"),
            ButtonSpec("测试连接", true, action = "endpoint.probe"),
            ButtonSpec("一键填入测试账号", true, action = "demo.fill"),
        )
        Page.ONBOARDING -> listOf(
            ButtonSpec("下一步", true, action = "wizard.next"),
            ButtonSpec("上一步", true, action = "wizard.back"),
            ButtonSpec("跳过", true, action = "wizard.skip"),
        )
        // The two device buttons are complementary. With boundDevice = true, "绑定手环" is disabled
        // with reason "已绑定" and "手环状态" is enabled; with false it is the reverse. Exactly one of
        // the two is ever enabled.
        Page.HOME -> listOf(
            ButtonSpec("开始对话", true, action = "chat.open"),
            ButtonSpec("绑定手环", !boundDevice, if (boundDevice) "已绑定" else "",
                       "device.bind_flow"),
            ButtonSpec("手环状态", boundDevice,
                       if (boundDevice) "" else "未绑定手环", "device.status"),
        )
        Page.CHAT -> listOf(
            ButtonSpec("发送", true, action = "chat.send"),
            ButtonSpec("按住说话", true, action = "chat.voice_record"),
        )
        Page.DEVICE_BIND -> listOf(
            ButtonSpec("扫码绑定", true, action = "device.bind"),
            ButtonSpec("确认绑定", true, action = "device.bind_confirm"),
            ButtonSpec("解绑", true, action = "device.unbind_confirm"),
        )
        Page.RECORDING -> listOf(
            ButtonSpec("停止录音", true, action = "audio.stop"),
        )
        // Sharing needs at least one team: teams = 2 enables it with an empty reason, while teams
        // = 0 disables it with "先加入团队", the same text ShareGuard uses. The MEETING_DETAIL and
        // SHARE_PICKER branches repeat this rule, so a change must be made in all three.
        Page.MEETING_LIST -> listOf(
            ButtonSpec("登记会议", true, action = "meeting.create"),
            ButtonSpec("分享", teams > 0, if (teams != 0) "" else "先加入团队", "meeting.share"),
        )
        Page.MEETING_DETAIL -> listOf(
            ButtonSpec("播放/暂停", true, action = "meeting.playback"),
            ButtonSpec("复制段落", true, action = "meeting.copy"),
            ButtonSpec("分享", teams > 0, if (teams != 0) "" else "先加入团队", "meeting.share"),
        )
        Page.SHARE_PICKER -> listOf(
            ButtonSpec("确认分享", teams > 0, if (teams != 0) "" else "先加入团队",
                       "meeting.share_confirm"),
        )
        Page.TEAM_MANAGE -> listOf(
            ButtonSpec("邀请成员", true, action = "team.invite"),
            ButtonSpec("移除成员", true, action = "team.remove_confirm"),
            ButtonSpec("团队改名", true, action = "team.rename"),
        )
        // Only measuring depends on the bracelet being bound; generating the report stays enabled
        // either way.
        Page.HEALTH -> listOf(
            ButtonSpec("立即测量", boundDevice,
                       if (boundDevice) "" else "未绑定手环", "health.measure_now"),
            ButtonSpec("生成解读报告", true, action = "health.report"),
        )
        Page.LIFE_TODAY -> listOf(
            ButtonSpec("完成待办", true, action = "todo.complete"),
            ButtonSpec("确认卡片-是/改/否/删", true, action = "confirm_card.act"),
        )
        Page.LIFE_CALENDAR -> listOf(
            ButtonSpec("切换周/14天/30天", true, action = "calendar.switch_span"),
        )
        // Account cancellation is enabled only when role equals "USER" exactly, case-sensitively.
        // Any other role, such as "ADMIN", gets it disabled with reason "仅本人可注销".
        Page.SETTINGS -> listOf(
            ButtonSpec("修改资料", true, action = "settings.profile_edit"),
            ButtonSpec("退出登录", true, action = "settings.logout"),
            ButtonSpec("清缓存", true, action = "settings.clear_cache"),
            ButtonSpec(
                "注销账号",
                role == "USER",
                if (role == "USER") "" else "仅本人可注销",
                "settings.cancel_account",
            ),
        )
        Page.ABOUT -> listOf(
            ButtonSpec("检查更新", true, action = "about.check_update"),
            ButtonSpec("导出诊断日志", true, action = "about.export_diagnostics"),
        )
    }

    /** 返回/上级路由；无上级时为 null。 */
    fun back(page: Page): Page? = when (page) {
        // LOGIN and HOME are roots, so they return null and back navigation stops there.
        Page.LOGIN -> null
        Page.ONBOARDING -> Page.LOGIN
        Page.HOME -> null
        // These pages have HOME as their direct parent.
        Page.CHAT, Page.DEVICE_BIND, Page.RECORDING -> Page.HOME
        Page.HEALTH, Page.LIFE_TODAY, Page.LIFE_CALENDAR, Page.SETTINGS -> Page.HOME
        Page.MEETING_LIST -> Page.HOME
        Page.MEETING_DETAIL -> Page.MEETING_LIST
        // From SHARE_PICKER it takes three back steps to reach HOME: MEETING_DETAIL, then
        // MEETING_LIST, then HOME.
        Page.SHARE_PICKER -> Page.MEETING_DETAIL
        // Team management returns to the meeting list, not to a meeting detail.
        Page.TEAM_MANAGE -> Page.MEETING_LIST
        // ABOUT goes back through SETTINGS before reaching HOME.
        Page.ABOUT -> Page.SETTINGS
    }
}
