/*
 * Immutable settings entry; reset returns a copy whose current equals its defaultValue.
 */
package com.calvito.app.settings

// ── 设置模型 ──
data class SettingsItem(
    val group: String,          // 设置分组（8 组之一）
    val key: String,
    val current: String,        // 项右侧的"当前值"
    val defaultValue: String,   // 可"重置为默认"的依据
) {
    fun reset(): SettingsItem = copy(current = defaultValue)
}
