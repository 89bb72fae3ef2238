/*
 * Describes a dual-axis chart of biological age and aging speed over 7, 30 or 90 days, with
 * per-day tooltips built from its points.
 */
package com.calvito.app.health

data class BioAgeChart(
    val days: Int = 30,
    val series: List<String> = listOf("小成年龄", "衰老速度"),
    val axis: String = "dual_axis",
    val colors: List<String> = listOf("#5B6BFF", "#FF8A3D"),
    val legend: Boolean = true,
    val points: List<BioAgePoint> = emptyList(),
) {
    val allowedDays = listOf(7, 30, 90)

    val valid: Boolean
        get() = days in allowedDays && axis == "dual_axis" && series.size == 2 &&
            colors.distinct().size == 2 && legend

    fun withDays(value: Int): BioAgeChart =
        copy(days = if (value in allowedDays) value else days)

    fun tooltip(day: String): String? {
        val point = points.find { it.day == day } ?: return null
        val bioAge = point.bioAge?.toString() ?: "数据不足"
        // A missing value reads as insufficient data; speed shows two decimals, so 1.234 becomes
        // 1.23.
        val speed = point.agingSpeed?.let { "%.2f".format(it) } ?: "数据不足"
        val formula = point.formulaVersion ?: "-"
        return "$day 小成年龄 $bioAge 岁，衰老速度 $speed 年/年（公式 $formula）"
    }
}
