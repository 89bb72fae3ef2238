package com.calvito.app.calvito

/** 待办一行。 */
data class TodoRow(
    val eventId: String,
    val title: String,
    val deadlineAt: String? = null,
    val status: String = "1",
    val strikethrough: Boolean = false,
)
