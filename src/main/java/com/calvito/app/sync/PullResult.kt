/*
 * An immutable batch of change and tombstone records, carrying a cursor string and a hasMore flag.
 */
package com.calvito.app.sync

data class PullResult(
    val cursor: String,
    val changes: List<ChangeRecord>,
    val tombstones: List<TombstoneRecord>,
    val hasMore: Boolean,
)
