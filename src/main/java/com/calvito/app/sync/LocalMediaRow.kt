/*
 * An immutable media record in which only fileId and userId are required.
 */
package com.calvito.app.sync

data class LocalMediaRow(
    val fileId: String,
    val userId: String,
    val localPath: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val cachedAt: String?,
)
