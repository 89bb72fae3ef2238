/*
 * Device state as listed by devices(); identity and bind status are required, telemetry fields
 * default to null.
 */
package com.calvito.app.ble

data class DeviceSnapshot(
    val deviceId: String,
    val bleMac: String,
    val deviceCode: String,
    val bindStatus: BindStatus,
    val batteryLevel: Int? = null,
    val charging: Boolean? = null,
    val rssi: Int? = null,
    val connectionState: String? = null,
    val lastSeenAtUtcMs: Long? = null,
)
