package com.calvito.app.audio

/** 设备指令时间线的一条：指令类型（如 START_RECORD）与下发时刻。 */
data class TimelineEntry(val type: String, val sentAtUtcMs: Long)
