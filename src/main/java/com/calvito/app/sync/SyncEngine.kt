package com.calvito.app.sync

/**
 * SyncEngine pull+push 引擎：
 *  pull（since=本地 cursor）→ APPLYING 落库变更与墓碑 →
 *  push 待同步队列 → 回执处理（rejected key 为推送列表中的索引）：
 *    未被拒 → 标 SENT；VALIDATION_ERROR → DEAD；
 *    IDEMPOTENCY_CONFLICT → 视为已成功 SENT；其他原因 → markFailed（转为 DEAD 时计入死信）。
 *  最后保存游标。
 *  异常：SYNC_CURSOR_EXPIRED → since 置空全量重拉一次；pull 网络失败 → 本轮不推送，直接返回。
 */
class SyncEngine(
    private val db: LocalDb,
    private val transport: SyncTransport
) {
    /** pull 拉服务端变更；push 推送本地队列。 */
    interface SyncTransport {
        /** since 为空字符串时拉全量；cursor 为服务端下发的游标字面字符串。 */
        @Throws(CursorExpiredException::class, TransportException::class)
        fun pull(sinceCursor: String, tables: List<String>?): PullResult
        /** 推送本地待同步项；返回回执（accepted=成功条目数；rejected=失败条目索引→reason 映射）。 */
        fun push(items: List<QueueItem>): PushResult
    }

    class CursorExpiredException : Exception("SYNC_CURSOR_EXPIRED")
    class TransportException(val reason: String) : Exception(reason)

    data class SyncOutcome(
        val pulledChanges: Int,
        val appliedTombstones: Int,
        val pushed: Int,          // 成功条目数（含 IDEMPOTENCY_CONFLICT）
        val deadLettered: Int,    // 转为 DEAD 的条目数
        val fullResync: Boolean,  // 本轮触发 cursor 过期→全量重拉
        val networkFailed: Boolean // pull 网络/连接失败，本轮未推送
    )

    var sessionState = SyncSessionState.IDLE
        private set

    /** 执行一轮 pull+push。 */
    @Throws(CursorExpiredException::class)
    fun runSync(userId: String, tables: List<String>? = null): SyncOutcome {
        // Pull
        sessionState = SyncSessionState.PULLING
        var pull: PullResult
        var expired = false
        // A sync of some tables keeps its own cursor, so it does not move the full sync's past
        // changes of the tables it left out.
        val cursorKey = tables?.joinToString(",") ?: "sync"
        try {
            val cursor = db.cursor(userId, cursorKey)
            pull = transport.pull(cursor, tables)
        } catch (e: CursorExpiredException) {
            // 游标过期：since 置空全量重拉一次
            expired = true
            try {
                // There is only one full retry: a further CursorExpiredException here is not
                // caught and leaves runSync.
                pull = transport.pull("", tables)
            } catch (e2: TransportException) {
                sessionState = SyncSessionState.IDLE
                // fullResync stays true to report the expired cursor, even though nothing was
                // pulled.
                return SyncOutcome(0, 0, 0, 0, fullResync = true, networkFailed = true)
            }
        } catch (e: TransportException) {
            sessionState = SyncSessionState.IDLE
            // Returning here skips push and saveCursor, so the stored cursor is used again next
            // run.
            return SyncOutcome(0, 0, 0, 0, fullResync = false, networkFailed = true)
        }
        sessionState = SyncSessionState.APPLYING
        pull.changes.forEach { db.applyChange(it) }
        db.applyTombstones(pull.tombstones)

        // Push
        var pushed = 0
        var deadLettered = 0
        val queue = db.pendingQueue(userId)
        if (queue.isNotEmpty()) {
            val result = transport.push(queue)

            // 回执处理：按队列索引查 rejected；未被拒即成功。
            queue.forEachIndexed { index, it ->
                when (result.rejected[index]) {
                    null -> { db.markSent(it.id); pushed++ }
                    "IDEMPOTENCY_CONFLICT" -> { db.markSent(it.id); pushed++ }
                    "VALIDATION_ERROR" -> { db.markDead(it.id); deadLettered++ }
                    else -> {
                        // markFailed may return null or a non-DEAD state; only DEAD counts as
                        // dead-lettered.
                        val s = db.markFailed(it.id)
                        if (s?.state == QueueStates.DEAD) deadLettered++
                    }
                }
            }
        }

        // The cursor is saved only after changes, tombstones and push are handled; an earlier
        // exception keeps the old cursor.
        db.saveCursor(userId, cursorKey, pull.cursor)
        sessionState = SyncSessionState.IDLE
        return SyncOutcome(pull.changes.size, pull.tombstones.size, pushed, deadLettered, expired, networkFailed = false)
    }
}
