package com.calvito.app.sync

/** 墓碑（被删除的行）。 */
data class TombstoneRecord(
    val table: String,
    val id: String,
    val deletedAt: String
)
