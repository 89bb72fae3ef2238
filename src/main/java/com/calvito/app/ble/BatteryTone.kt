/*
 * Three battery tone levels, declared from NORMAL through LOW to CRITICAL.
 */
package com.calvito.app.ble

enum class BatteryTone {
    NORMAL,
    LOW,
    CRITICAL,
}
