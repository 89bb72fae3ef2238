/*
 * Keeps an in-memory mirror of cached rows plus an offline write queue, each held in a map keyed
 * by row id. Server changes enter through applyChange, which pulls fields out of the raw payload
 * JSON and upserts into the matching cache, while applyTombstones deletes rows; records for
 * unrecognised tables are ignored. Local writes go through enqueue, and each item then leaves via
 * markSent or moves through markFailed or markDead, with DEAD items excluded from pendingQueue.
 * Sync cursors live inside the profile row, so a profile must be upserted before cursors can be
 * saved. wipeForAccountSwitch clears every cache but leaves the queue.
 */
package com.calvito.app.sync

/**
 * 纯内存的本地数据库镜像：资料缓存、设备 / 健康 / 事件 / 媒体缓存以及离线队列。
 */
class LocalDb(
    private val clock: () -> String = { "" },
    private val keyFactory: () -> String
) {
    private val profiles = mutableMapOf<String, LocalProfileRow>()
    private val devices = mutableMapOf<String, LocalDeviceRow>()
    private val health = mutableMapOf<String, LocalHealthRow>()
    private val events = mutableMapOf<String, LocalEventRow>()
    private val media = mutableMapOf<String, LocalMediaRow>()
    // An insertion-ordered map, so deadQueue returns items in enqueue order and pendingQueue's
    // stable sort keeps that order among equal createdAt values.
    private val queue = linkedMapOf<String, QueueItem>()

    // ---- local_profile_cache ----
    fun upsertProfile(row: LocalProfileRow) { profiles[row.userId] = row }
    fun profile(userId: String): LocalProfileRow? = profiles[userId]
    // Falls back to an empty string when either the profile or that table's cursor is absent.
    fun cursor(userId: String, table: String): String =
        profiles[userId]?.syncCursors?.get(table) ?: ""
    fun saveCursor(userId: String, table: String, cursor: String) {
        // With no profile row for the user, the cursor is dropped rather than creating a row.
        val row = profiles[userId] ?: return
        profiles[userId] = row.copy(syncCursors = row.syncCursors + (table to cursor))
    }

    // ---- 缓存 ----
    fun upsertDevice(row: LocalDeviceRow) { devices[row.deviceId] = row }
    // Health and event upserts force dirty to 0 whatever the incoming row carried, while device
    // and media rows are stored as given.
    fun upsertHealth(row: LocalHealthRow) { health[row.id] = row.copy(dirty = 0) }

    /** 写入事件缓存，同步状态重置为 0。 */
    fun upsertEvent(row: LocalEventRow) { events[row.eventId] = row.copy(dirty = 0) }
    fun upsertMedia(row: LocalMediaRow) { media[row.fileId] = row }

    fun devicesOf(userId: String) = devices.values.filter { it.userId == userId }
    fun healthOf(userId: String) = health.values.filter { it.userId == userId }
    fun eventsOf(userId: String) = events.values.filter { it.userId == userId }
    fun mediaOf(userId: String) = media.values.filter { it.userId == userId }

    /**
     * 墓碑：按 ID 剔除对应表中的缓存条目；
     * 未知的表忽略。
     */
    fun applyTombstones(tombstones: List<TombstoneRecord>) {
        // Event and device tombstones match both the cache table name and a short name, but health
        // and media match only their cache names.
        tombstones.forEach { t ->
            when (t.table) {
                "local_events_cache", "events" -> events.remove(t.id)
                "local_devices_cache", "devices"   -> devices.remove(t.id)
                "local_health_cache"               -> health.remove(t.id)
                "local_media_cache"                -> media.remove(t.id)
            }
        }
    }

    /**
     * 将一条增量变更记录应用到对应的 local_* 缓存表；
     * 其他表的变更忽略。
     */
    fun applyChange(c: ChangeRecord) {
        when (c.table) {
            "local_devices_cache" -> upsertDevice(LocalDeviceRow(
                c.id, c.payloadUser(),
                bleMac = c.payloadField("ble_mac"),
                bindStatus = c.payloadField("bind_status"),
                batteryLevel = c.payloadField("battery_level")?.toIntOrNull(),
                charging = c.payloadField("charging")?.toIntOrNull(),
                rssi = c.payloadField("rssi")?.toIntOrNull(),
                cachedAt = clock()
            ))
            "local_health_cache" -> upsertHealth(LocalHealthRow(
                c.id, c.payloadUser(),
                metricType = c.payloadField("metric_type") ?: "unknown",
                value = c.payloadField("value")?.toDoubleOrNull() ?: 0.0,
                unit = c.payloadField("unit"),
                measuredAt = c.payloadField("measured_at"),
                attributionDay = c.payloadField("attribution_day"),
                dirty = 0
            ))
            "local_events_cache" -> upsertEvent(LocalEventRow(
                c.id, c.payloadUser(),
                title = c.payloadField("title"),
                status = c.payloadField("status"),
                attributionDay = c.payloadField("attribution_day"),
                deadlineAt = c.payloadField("deadline_at"),
                payloadJson = c.payloadJson,
                dirty = 0
            ))
            "local_media_cache" -> upsertMedia(LocalMediaRow(
                c.id, c.payloadUser(),
                localPath = c.payloadField("local_path"),
                mimeType = c.payloadField("mime_type"),
                sizeBytes = c.payloadField("size_bytes")?.toLongOrNull(),
                cachedAt = clock()
            ))
        }
    }

    // Takes the first match of the key anywhere in the payload text, with optional quotes around
    // the value; for example, a payload containing "battery_level": 80 yields "80", and one
    // containing "status":"ok" yields ok.
    private fun ChangeRecord.payloadField(key: String): String? =
        Regex("\"$key\"\\s*:\\s*\"?([^\",}]*)\"?").find(payloadJson)?.groupValues?.get(1)
    // A payload without user_id yields rows owned by an empty user id.
    private fun ChangeRecord.payloadUser(): String = payloadField("user_id") ?: ""

    // ---- 离线队列 ----
    companion object {
        const val MAX_RETRY = 3
        val BACKOFF_MINUTES = listOf(1, 5, 30)   // 第 N 次重试前的延迟，最大= BACKOFF_MINUTES.last
        /**
         * Maps retry count to a delay: 1 gives 1 minute, 2 gives 5, and 3 or more gives 30; 0 or
         * negative counts clamp to the first entry.
         */
        fun backoffMinutes(retryCount: Int): Int = BACKOFF_MINUTES[(retryCount - 1).coerceIn(0, BACKOFF_MINUTES.size - 1)]
    }

    fun enqueue(userId: String, table: String, op: String, payloadJson: String): QueueItem {
        // keyFactory is called twice, so the queue id and the idempotency key come from separate
        // calls.
        val item = QueueItem(
            id = "q-${keyFactory()}", userId = userId, tableName = table, op = op,
            payloadJson = payloadJson, idempotencyKey = "idem-${keyFactory()}",
            retryCount = 0, state = QueueStates.QUEUED, createdAt = clock(), null
        )
        queue[item.id] = item
        return item
    }

    // Keeps every state except DEAD, ordered by comparing createdAt as strings.
    fun pendingQueue(userId: String): List<QueueItem> =
        queue.values.filter { it.userId == userId && it.state != QueueStates.DEAD }.sortedBy { it.createdAt }

    fun markSent(itemId: String) { queue.remove(itemId) }

    /**
     * 记录一次失败传输。
     * 达到 [MAX_RETRY] 后项进入 DEAD。
     */
    fun markFailed(itemId: String): QueueItem? {
        // Returns null for an unknown id and leaves the queue unchanged.
        val current = queue[itemId] ?: return null
        // With MAX_RETRY at 3, retry counts go 0 to 1 (FAILED), 1 to 2 (FAILED), then 2 to 3
        // (DEAD).
        val next = current.copy(
            retryCount = current.retryCount + 1,
            state = if (current.retryCount + 1 >= MAX_RETRY) QueueStates.DEAD else QueueStates.FAILED
        )
        queue[itemId] = next
        return next
    }

    /** 将项标记为 DEAD。 */
    fun markDead(itemId: String) {
        // For an unknown id the elvis returns before assignment, so no entry is created.
        queue[itemId] = queue[itemId]?.copy(state = QueueStates.DEAD) ?: return
    }

    fun deadQueue(userId: String): List<QueueItem> =
        queue.values.filter { it.userId == userId && it.state == QueueStates.DEAD }

    // ---- 账号切换：清除缓存的私有数据，保留离线队列 ----
    fun wipeForAccountSwitch(): Map<String, Int> {
        // Counts are taken before clearing and cover only the cache maps, not the queue.
        val tally = mapOf(
            "local_profile_cache"   to profiles.size,
            "local_devices_cache"   to devices.size,
            "local_health_cache"    to health.size,
            "local_events_cache"    to events.size,
            "local_media_cache"     to media.size
        )
        profiles.clear(); devices.clear(); health.clear(); events.clear(); media.clear()
        // queue intentionally NOT cleared
        return tally
    }

    // Counts items across all users and states, including DEAD.
    fun queueSize(): Int = queue.size
}
