/*
 * Models one health metric card: a measurement header, an analysis whose state picks the whyAndHow
 * text and the retry flag, and six fixed actions. needsMeasurement limits how often a new
 * measurement is requested.
 */
package com.calvito.app.health

// 指标卡：数据头（类型 / 数值 / 单位 / 测量时间）+ 分析文本 + 操作项
data class MetricCard(
    val metricType: String,
    val value: Double?,
    val unit: String,
    val measuredAt: String?, // null = 无数据
    val analysisState: String = "READY", // READY / FAILED / 其他 = 生成中
    val analysisText: String? = null,
    val analysisGeneratedAt: String? = null
) {
    // 操作项：查看·趋势·关联事件·分享·导出·说明
    val actions: List<String> = listOf("查看", "趋势", "关联事件", "分享", "导出", "说明")

    /**
     * Always 6, because actions is a fixed list.
     */
    val actionCount: Int get() = actions.size

    // 业务数据完整：value + unit + measuredAt 齐
    val currentComplete: Boolean
        get() = value != null && unit.isNotBlank() && measuredAt != null && measuredAt.isNotBlank()

    // 原因/如何（分析）
    val whyAndHow: String
        get() = when (analysisState) {
            "READY" -> listOfNotNull(analysisText, analysisGeneratedAt?.let { "（生成于 $it）" }).joinToString(" ")
            "FAILED" -> "分析失败，可重试"
            else -> "分析生成中"
        }

    // 非 READY 时可重试分析
    val canRetryAnalysis: Boolean
        get() = analysisState != "READY"

    // 刷新冷却：窗口内（默认 1 分钟）不重复发起测量
    fun needsMeasurement(lastCommandAtMs: Long?, nowMs: Long, windowMs: Long = 60_000): Boolean {
        // With no measurement yet, the cooldown does not apply.
        if (measuredAt == null) return true // 无数据
        // Example: a last command at 0 with now 59_999 gives false, and now 60_000 gives true
        // under the default window.
        return lastCommandAtMs == null || (nowMs - lastCommandAtMs) >= windowMs
    }
}
