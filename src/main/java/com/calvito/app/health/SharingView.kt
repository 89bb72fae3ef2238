/*
 * Limits a shared view to the fields named in scope, and visibleFields keeps the order of fields.
 */
package com.calvito.app.health

// 分享范围：仅 scope 内的字段可见。
data class SharingView(val scope: List<String>, val fields: List<String>) {
    companion object {
        val ALL_FIELDS = listOf("steps", "hr", "spo2", "sleep", "stress", "bio_age")
    }

    // 仅展示 scope 内字段；未开启的不展示。
    fun visibleFields(): List<String> = fields.filter { it in scope }

    /**
     * Checks scope only, so a field that is absent from fields can still count as visible.
     */
    fun isVisible(field: String): Boolean = field in scope

    // 分享不需要账号。
    fun requiresAccount(): Boolean = false
}
