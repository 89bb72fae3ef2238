/*
 * Hands out reconnect delays from backoffMs one per call, giving null while in the background or
 * once all are used, at which point mode becomes MANUAL_ONLY; foregrounding or a manual retry
 * restarts the sequence.
 */
package com.calvito.app.ble

class ReconnectPolicy(
    val backoffMs: List<Long> = listOf(1_000L, 3_000L, 10_000L, 30_000L)
) {
    private var attempts = 0
    private var inBackground = false

    val maxAttempts: Int
        get() = backoffMs.size

    fun delayForNextAttempt(): Long? {
        if (inBackground) return null
        if (attempts >= maxAttempts) return null
        // With the defaults, calls return 1000, 3000, 10000 and 30000 ms, then null.
        return backoffMs[attempts].also { attempts += 1 }
    }

    fun mode(): ReconnectMode =
        if (attempts >= maxAttempts) ReconnectMode.MANUAL_ONLY else ReconnectMode.AUTO

    fun onBackground() {
        inBackground = true
    }

    fun onForeground(): Boolean {
        inBackground = false
        attempts = 0
        return true
    }

    fun onManualRetry() {
        attempts = 0
        inBackground = false
    }

    fun reset() {
        attempts = 0
    }
}
