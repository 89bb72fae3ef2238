/*
 * Test BleTransport that records the last connected MAC and counts scans and signing calls; scan
 * returns the same fixed advertisement list on every call, and disconnect clears connectedTo.
 */
package com.calvito.app.ble

/** A test transport whose direct connect fails for the first [directFailures] attempts then succeeds. */
internal class FakeTransport(private var directFailures: Int = 0, private val advertisements: List<ScanCandidate> = emptyList()) : BleTransport {
    var connectedTo: String? = null
    var scanCalls = 0
    var signCalls = 0
    override fun connectDirect(bleMac: String, timeoutMs: Long): Boolean {
        // A failed attempt leaves connectedTo unchanged; with directFailures = 1 the first call
        // returns false and the second connects.
        if (directFailures > 0) { directFailures--; return false }
        connectedTo = bleMac
        return true
    }
    override fun scan(durationMs: Long): List<ScanCandidate> { scanCalls++; return advertisements }
    override fun disconnect() { connectedTo = null }
    /**
     * Signing only prefixes the challenge, so abc becomes signed:abc.
     */
    override fun signChallenge(challenge: String): String { signCalls++; return "signed:$challenge" }
}
