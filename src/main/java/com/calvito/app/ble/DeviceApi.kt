/*
 * Declares the device-control operations: listing devices, a two-step bind where bind returns a
 * ticket that bindConfirm answers, sending and listing commands, and unbind; every mutating call
 * carries an idempotency key.
 */
package com.calvito.app.ble

/** Boundary to the device-control API. */
interface DeviceApi {
    fun devices(): List<DeviceSnapshot>
    @Throws(DeviceApiException::class)
    fun bind(bleMac: String, deviceCode: String, challenge: String, phoneId: String, idempotencyKey: String): BindTicket
    @Throws(DeviceApiException::class)
    fun bindConfirm(bindingId: String, challengeResponse: String, idempotencyKey: String): BindOutcome
    fun sendCommand(deviceId: String, type: CommandType, payload: Map<String, Any>, idempotencyKey: String): CommandReceipt
    fun commands(deviceId: String): List<CommandReceipt>
    fun unbind(deviceId: String, idempotencyKey: String)
}
