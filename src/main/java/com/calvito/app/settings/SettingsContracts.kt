package com.calvito.app.settings

/** 设置分组固定 8 项。 */
val SETTINGS_GROUPS: List<String> = listOf(
    "账号与安全", "服务器", "LLM", "录音与识别",
    "提醒", "外观", "存储", "关于",
)
