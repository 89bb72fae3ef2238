/*
 * Result of one connect call; route is null on failure, elapsedMs is finish minus start.
 */
package com.calvito.app.ble

data class ConnectAttempt(val connected: Boolean, val route: ConnectRoute?, val scanStarted: Boolean, val startedAtUtcMs: Long, val finishedAtUtcMs: Long) {
    val elapsedMs: Long get() = finishedAtUtcMs - startedAtUtcMs
}
