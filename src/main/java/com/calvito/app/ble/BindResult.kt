/*
 * Outcome of a bind attempt; ids and reason stay null unless set.
 */
package com.calvito.app.ble

data class BindResult(
    val status: BindStatus,
    val authority: BindingAuthority,
    val bindingId: String? = null,
    val deviceId: String? = null,
    val reason: String? = null,
)
