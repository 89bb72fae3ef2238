/*
 * Holds one cached device row with nullable status, battery, signal and cache-time fields.
 */
package com.calvito.app.sync

data class LocalDeviceRow(
    val deviceId: String, val userId: String,
    val bleMac: String?, val bindStatus: String?,
    val batteryLevel: Int?, val charging: Int?, val rssi: Int?, val cachedAt: String?
)
