package com.calvito.app.sync

/** 变更记录 */
data class ChangeRecord(
    val table: String,
    val id: String,
    val op: String,
    val version: Int,
    val payloadJson: String,
)
