package com.calvito.app.ble

/** Tries the known MAC directly first; only on failure scans and filters the results by signature. */
class DirectFirstConnector(
    private val transport: BleTransport,
    private val signature: JieLiSignature,
    private val clock: Clock,
    private val directTimeoutMs: Long = 5_000,
    private val scanDurationMs: Long = 8_000,
) {
    /**
     * Both connect tries use directTimeoutMs, so with the defaults the worst case is about 5_000 +
     * 8_000 + 5_000 = 18_000 ms.
     */
    fun connect(knownMac: String?): ConnectAttempt {
        val started = clock.nowMs()

        // 1) Direct-first with the known MAC, no scan.
        if (!knownMac.isNullOrBlank() && transport.connectDirect(knownMac, directTimeoutMs)) {
            return ConnectAttempt(true, ConnectRoute.DIRECT, scanStarted = false, started, clock.nowMs())
        }

        // 2) Only on failure: scan, shortlist by signature and try the strongest candidate.
        val candidates = signature.filter(transport.scan(scanDurationMs))
        // No candidates makes best null, so the result is failed with a null route but scanStarted
        // true.
        val best = candidates.maxByOrNull { it.rssi }
        // Only the strongest candidate is tried; the others are not tried if it fails.
        val ok = best != null && transport.connectDirect(best.bleMac, directTimeoutMs)
        return ConnectAttempt(
            ok,
            if (ok) ConnectRoute.SCAN else null,
            scanStarted = true,
            started,
            clock.nowMs(),
        )
    }
}
