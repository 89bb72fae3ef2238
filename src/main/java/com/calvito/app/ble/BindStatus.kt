/*
 * Five states a device binding can be in, UNBOUND through UNBINDING.
 */
package com.calvito.app.ble

enum class BindStatus {
    UNBOUND,
    PENDING_VERIFY,
    BOUND,
    REJECTED,
    UNBINDING,
}
