/*
 * Binds a scanned device in two server calls: bind returns a ticket, the transport signs its
 * challenge, and bindConfirm returns the final status, with every result marked SERVER authority.
 */
package com.calvito.app.ble

class BindingCoordinator(
    private val api: DeviceApi,
    private val transport: BleTransport,
    private val signature: JieLiSignature,
) {
    fun bind(
        candidate: ScanCandidate,
        deviceCode: String,
        phoneId: String,
        idempotencyKey: String,
        cachedStatus: BindStatus? = null
    ): BindResult {
        // Unsupported hardware is rejected before any network call.
        if (!signature.accepts(candidate)) {
            return BindResult(
                status = BindStatus.REJECTED,
                authority = BindingAuthority.SERVER,
                reason = "DEVICE_NOT_SUPPORTED",
            )
        }
        return try {
            // The challenge is derived from the key, e.g. key abc gives client-nonce-abc, so
            // retries send identical requests.
            val ticket = api.bind(
                bleMac = candidate.bleMac,
                deviceCode = deviceCode,
                challenge = "client-nonce-$idempotencyKey",
                phoneId = phoneId,
                idempotencyKey = idempotencyKey,
            )
            // With no challenge there is nothing to sign, so stop at PENDING_VERIFY, keeping the
            // ticket ids.
            val challengePayload = ticket.issuedChallenge
                ?: return BindResult(
                    status = BindStatus.PENDING_VERIFY,
                    authority = BindingAuthority.SERVER,
                    bindingId = ticket.bindingId,
                    deviceId = ticket.deviceId,
                    reason = "CHALLENGE_MISSING",
                )
            val signed = transport.signChallenge(challengePayload)
            // Confirm uses its own derived key, e.g. abc-confirm.
            val confirmed = api.bindConfirm(
                bindingId = ticket.bindingId,
                challengeResponse = signed,
                idempotencyKey = "$idempotencyKey-confirm",
            )
            BindResult(
                status = confirmed.status,
                authority = BindingAuthority.SERVER,
                bindingId = confirmed.bindingId,
                deviceId = confirmed.deviceId,
            )
        } catch (error: DeviceApiException) {
            // A DeviceApiException from either step becomes REJECTED, carrying its code and no
            // ids.
            BindResult(
                status = BindStatus.REJECTED,
                authority = BindingAuthority.SERVER,
                reason = error.code,
            )
        }
    }
}
