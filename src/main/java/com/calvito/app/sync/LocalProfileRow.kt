/*
 * An immutable profile record, where syncCursors is a non-null string-to-string map and
 * syncVersion is a plain Int.
 */
package com.calvito.app.sync

data class LocalProfileRow(
    val userId: String,
    val nickname: String?,
    val phoneTail4: String?,
    val avatarUrl: String?,
    val timezone: String?,
    val settingsJson: String?,
    val syncCursors: Map<String, String>,
    val cachedAt: String?,
    val syncVersion: Int,
)
