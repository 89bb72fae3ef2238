/*
 * Value holder pairing binding and device ids with a bind status.
 */
package com.calvito.app.ble

data class BindOutcome(
    val bindingId: String,
    val deviceId: String,
    val status: BindStatus,
)
