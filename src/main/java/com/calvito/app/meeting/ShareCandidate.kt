package com.calvito.app.meeting

/**
 * 分享候选用户：显示名、手机号后4位及所属团队名。
 */
data class ShareCandidate(
    val userId: String,
    val displayName: String,
    val phoneTail4: String,
    val teamNames: List<String>,
)
