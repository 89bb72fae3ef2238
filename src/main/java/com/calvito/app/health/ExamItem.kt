/*
 * Holds one uploaded exam file with its parse state and progress.
 */
package com.calvito.app.health

data class ExamItem(
    val id: String,
    val fileName: String,
    val mimeType: String,
    val examDate: String?,
    val parseState: String,
    val progress: Int,
)
