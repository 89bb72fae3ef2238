/*
 * Derives each exam item's analyze eligibility and status text from its parseState.
 */
package com.calvito.app.health

data class ExamSection(
    val items: List<ExamItem> = emptyList(),
) {
    val actions = listOf("查看原件", "上传", "分析")
    val actionCount: Int get() = actions.size
    fun canAnalyze(item: ExamItem): Boolean = item.parseState == "PARSED"
    /**
     * Any unrecognised state, not only an explicit failure, gets the retry text.
     */
    fun progressText(item: ExamItem): String = when (item.parseState) {
        "UPLOADING" -> "上传中 ${item.progress}%"
        "PARSING" -> "解析中 ${item.progress}%"
        "PARSED" -> "解析完成"
        else -> "解析失败，可重试"
    }
}
