package com.calvito.app.settings

import com.calvito.app.sync.LocalDb

/** 高风险操作：注销、清缓存、登出的真副作用。 */
class DangerOps(private val db: LocalDb, private val userId: String) {

    data class ClearCacheResult(val clearedRows: Map<String, Int>, val loginKept: Boolean = true) {
        val hint: String get() = "只清本地副本，不影响云端"
    }

    /** 真清表，返回各表清除的行数。 */
    fun clearCache(): ClearCacheResult {
        // Shares the wipe with logout, then puts the user's profile row (the login) back without its
        // sync cursors, so the next sync pulls the cleared rows again.
        val profile = db.profile(userId)
        val cleared = db.wipeForAccountSwitch().toMutableMap()
        if (profile != null) {
            db.upsertProfile(profile.copy(syncCursors = emptyMap()))
            cleared["local_profile_cache"] = cleared.getValue("local_profile_cache") - 1
        }
        return ClearCacheResult(cleared, loginKept = profile != null)
    }

    data class LogoutResult(val sessionCleared: Boolean, val queueKept: Int) {
        val hint: String get() = "清本地会话与缓存，保留未发送队列"
    }

    /** 登出：清本地会话+缓存，保留同步队列。 */
    fun logout(): LogoutResult {
        // The per-table counts are dropped here; the queue size is read after the wipe, so it
        // reports what survived.
        db.wipeForAccountSwitch()
        return LogoutResult(sessionCleared = true, queueKept = db.queueSize())
    }

    data class CancelResult(
        val accepted: Boolean,
        val financialKept: Boolean = true,
    ) {
        val warning: String get() = "财务记录保留；内容删除后不可恢复"
    }

    /** 确认串=手机号尾4位才放行，返回状态与提示。 */
    fun cancelAccount(phone: String, confirmTail4: String): CancelResult {
        // Exact match on the last 4 characters, e.g. phone "…5678" needs "5678"; shorter phones
        // compare whole.
        val tail = phone.takeLast(4)
        return CancelResult(accepted = confirmTail4 == tail)
    }
}
