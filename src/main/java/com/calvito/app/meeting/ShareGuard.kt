/*
 * Sharing requires at least one team; without one, the button is disabled and a join hint shown.
 */
package com.calvito.app.meeting

/**
 * 分享边界展示：未加入任何团队时禁用分享。
 */
data class ShareGuard(val teams: List<TeamInfo>) {
    val buttonEnabled: Boolean get() = teams.isNotEmpty()
    val hint: String get() = if (buttonEnabled) "" else "先加入团队"
    /** 显式提示：仅会议全文，不含摘要/待办/记忆 */
    val scopeLabel: String get() = "仅会议全文（不含摘要/待办/记忆）"
}
