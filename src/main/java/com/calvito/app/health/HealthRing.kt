package com.calvito.app.health

/**
 * 首页健康环（睡眠 / 状态 / 负荷）。
 *
 * score 为 null 时环为空态、文案为“数据不足”；
 * 有数值时 displayValue == floor(score + 0.5)、clamp 到 0..100；
 * 详情路由 xc://health/detail?ring=<key>&day=<日>，key ∈ sleep | state | load。
 */
data class HealthRing(
    val key: String,            // "sleep" | "state" | "load"
    val label: String,
    val score: Double?,         // null = 数据不足
    val formulaVersion: String?,
) {
    val isInsufficient: Boolean get() = score == null

    /** floor(score+0.5) 四舍五入，再 clamp 到 0..100。无数值 → null（空态）。 */
    val displayValue: Int? get() = score?.let { kotlin.math.floor(it + 0.5).toInt().coerceIn(0, 100) }

    /**
     * Rounding example: 99.5 gives 100, 100.7 gives 101 clamped to 100, and -0.6 gives -1 clamped
     * to 0.
     */
    val text: String get() = displayValue?.toString() ?: "数据不足"

    /**
     * A null score is grey for every key, and an unknown key stays grey even with a score.
     */
    val color: String get() = if (score == null) "grey" else colorOf(key)

    private fun colorOf(key: String): String = when (key) {
        "sleep" -> "indigo"
        "state" -> "teal"
        "load" -> "amber"
        else -> "grey"
    }

    companion object {
        val KEYS = listOf("sleep", "state", "load")
        val LABELS = mapOf("sleep" to "睡眠", "state" to "状态", "load" to "负荷")

        fun detailRoute(key: String, day: String): String = "xc://health/detail?ring=$key&day=$day"

        /**
         * An unknown key becomes its own label.
         */
        fun of(key: String, score: Double?, formulaVersion: String? = null): HealthRing =
            HealthRing(key, LABELS[key] ?: key, score, formulaVersion)
    }
}
