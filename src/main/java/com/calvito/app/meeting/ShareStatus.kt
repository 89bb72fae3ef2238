/*
 * Holds how many people a meeting was shared with and whether sharing can be revoked.
 */
package com.calvito.app.meeting

/**
 * 分享状态 + 可撤销。
 */
data class ShareStatus(val grantedTo: Int, val revocable: Boolean = true) {
    fun display(): String = "已分享给 $grantedTo 人"
}
