package com.calvito.app.ble

/**
 * 一台扫描发现的设备。
 *
 * @param advertisedName 广播名
 * @param bleMac        蓝牙地址
 * @param serviceUuids  广播包里带的服务 UUID
 * @param rssi          信号强度
 */
data class ScanCandidate(
    val advertisedName: String,
    val bleMac: String,
    val serviceUuids: List<String> = emptyList(),
    val rssi: Int = -127
)
