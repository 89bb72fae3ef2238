package com.calvito.app.settings

// ── 主题枚举（亮/暗/系统） ──────────────────────
enum class Theme { LIGHT, DARK, SYSTEM }
