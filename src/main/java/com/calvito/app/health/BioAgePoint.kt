/*
 * One day's chart values; null fields become placeholders in BioAgeChart.tooltip.
 */
package com.calvito.app.health

data class BioAgePoint(
    val day: String,
    val bioAge: Double?,
    val agingSpeed: Double?,
    val formulaVersion: String?,
)
