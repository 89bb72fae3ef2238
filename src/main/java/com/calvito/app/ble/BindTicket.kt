/*
 * Server reply to a bind request; a null challenge halts verification.
 */
package com.calvito.app.ble

data class BindTicket(
    val bindingId: String,
    val deviceId: String,
    val status: BindStatus,
    val issuedChallenge: String?,
)
