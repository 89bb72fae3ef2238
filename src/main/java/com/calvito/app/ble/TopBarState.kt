/*
 * Snapshot of top-bar values that iconFor reads to pick an icon.
 */
package com.calvito.app.ble

data class TopBarState(
    val connection: ConnectionState,
    val batteryPercent: Int?,
    val tone: BatteryTone,
    val charging: Boolean,
    val rssi: Int?,
)
