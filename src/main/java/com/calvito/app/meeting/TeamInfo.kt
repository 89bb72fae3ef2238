package com.calvito.app.meeting

/** 已加入的团队。 */
data class TeamInfo(val teamId: String, val name: String)
