/*
 * An immutable event record compared by content, where every field except the two ids and dirty is
 * nullable.
 */
package com.calvito.app.sync

data class LocalEventRow(
    val eventId: String,
    val userId: String,
    val title: String?,
    val status: String?,
    val attributionDay: String?,
    val deadlineAt: String?,
    val payloadJson: String?,
    val dirty: Int,
)
