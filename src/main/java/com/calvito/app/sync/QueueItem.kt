package com.calvito.app.sync

/** 客户端本地同步队列中的一项。 */
data class QueueItem(
    val id: String,
    val userId: String,
    val tableName: String,
    val op: String,
    val payloadJson: String,
    val idempotencyKey: String,
    val retryCount: Int,
    val state: String,        // QueueStates
    val createdAt: String?,
    val syncedAt: String?
)
