/*
 * Mutable theme and font-scale state. Both setters mark it persisted, and switchTo returns this so
 * calls can chain.
 */
package com.calvito.app.settings

// ── 主题与字号 ─────────────────
class ThemePolicy {
    val fontScales = listOf(0.85, 1.0, 1.15, 1.3)   // 4 档，仅这些档位可设
    var theme = Theme.LIGHT
        private set
    var fontScale = 1.0
        private set
    var persisted = false
        private set

    fun switchTo(t: Theme): ThemePolicy { theme = t; persisted=true; return this }   // 即时生效并持久化
    val appliedImmediately: Boolean get() = true                // 立即生效
    fun setFontScale(s: Double): Boolean {                      // 仅接受档位值
        // A rejected value, such as 1.05, leaves fontScale and persisted unchanged.
        if (s !in fontScales) return false; fontScale = s; persisted=true; return true
    }
}
