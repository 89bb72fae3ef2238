/*
 * Push receipt: accepted count plus rejection reasons keyed by pushed-item index.
 */
package com.calvito.app.sync

data class PushResult(
    val accepted: Int,
    val rejected: Map<Int, String>,
    val serverTime: String? = null
)
