/*
 * Reconnect modes; ReconnectPolicy.mode switches to MANUAL_ONLY once its backoff list runs out.
 */
package com.calvito.app.ble

enum class ReconnectMode {
    AUTO,
    MANUAL_ONLY
}
