/*
 * An immutable health reading compared by content, with a non-null Double value and nullable unit
 * and times.
 */
package com.calvito.app.sync

data class LocalHealthRow(
    val id: String,
    val userId: String,
    val metricType: String,
    val value: Double,
    val unit: String?,
    val measuredAt: String?,
    val attributionDay: String?,
    val dirty: Int,
)
