/*
 * Test DeviceApi that counts bind and bindConfirm calls and returns canned results; when failWith
 * is set, both of those calls throw it as the exception's two arguments instead of returning.
 */
package com.calvito.app.ble

internal class FakeApi(
    private val ticket: BindTicket? = null,
    private val outcome: BindOutcome = BindOutcome("b-1", "d-1", BindStatus.BOUND),
    private val failWith: String? = null,
    private val receipts: List<CommandReceipt> = emptyList(),
) : DeviceApi {
    /**
     * Incremented before the failure check, so a call that throws still counts.
     */
    var bindCalls = 0; var confirmCalls = 0
    override fun devices(): List<DeviceSnapshot> = emptyList()
    @Throws(DeviceApiException::class)
    override fun bind(bleMac: String, deviceCode: String, challenge: String, phoneId: String, idempotencyKey: String): BindTicket {
        bindCalls++
        if (failWith != null) throw DeviceApiException(failWith, failWith)
        // Without a preset ticket, bind returns a pending-verify ticket carrying a fixed server
        // challenge.
        return ticket ?: BindTicket("b-1", "d-1", BindStatus.PENDING_VERIFY, "srv-challenge")
    }
    @Throws(DeviceApiException::class)
    override fun bindConfirm(bindingId: String, challengeResponse: String, idempotencyKey: String): BindOutcome {
        confirmCalls++
        if (failWith != null) throw DeviceApiException(failWith, failWith)
        return outcome
    }
    /**
     * Always reports SENT at time 0 whatever the payload, and is not recorded, so commands() only
     * returns the preset receipts.
     */
    override fun sendCommand(deviceId: String, type: CommandType, payload: Map<String, Any>, idempotencyKey: String) = CommandReceipt("c-1", deviceId, type, CommandState.SENT, 0L)
    override fun commands(deviceId: String) = receipts
    override fun unbind(deviceId: String, idempotencyKey: String) {}
}
