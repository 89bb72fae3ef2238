package com.calvito.app.nav

/**
 * 按钮能力声明：每个按钮声明 `enabled` + `disabled_reason`。
 */
data class ButtonSpec(
    val label: String,
    val enabled: Boolean,
    val disabledReason: String = "",
    val action: String,
)
