/*
 * Team screen state: three fixed actions, member rows formatted as name plus phone tail, and
 * removal always confirmed.
 */
package com.calvito.app.meeting

/**
 * 团队管理：邀请成员 / 移除(二次确认) / 改名。
 */
data class TeamManagement(val members: List<TeamMember>) {
    val actions: List<String> = listOf("邀请", "移除", "改名")
    fun memberRow(member: TeamMember): String = "${member.displayName} (${member.phoneTail4})"
    val removeNeedsConfirm: Boolean get() = true
}
