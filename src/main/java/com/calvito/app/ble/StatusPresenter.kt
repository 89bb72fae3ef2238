/*
 * Turns battery percentage, charging flag, signal and link-loss time into top-bar state and icon
 * names. render gets its tone from tone(), and iconFor reads that state back, so the icon follows
 * the thresholds passed to the constructor.
 */
package com.calvito.app.ble

/** 连接图标状态与电量/低电/充电/信号渲染。 */
class StatusPresenter(private val lowBattery: Int = 20, private val criticalBattery: Int = 10) {

    /** 低于极低阈值为 CRITICAL，低于低电阈值为 LOW，未知电量为 NORMAL。 */
    fun tone(percent: Int?): BatteryTone = when {
        percent == null -> BatteryTone.NORMAL
        // The critical test runs before the low one. With the defaults, 5 gives CRITICAL, 15 gives
        // LOW, and 10 gives LOW because 10 is not below 10.
        percent < criticalBattery -> BatteryTone.CRITICAL
        percent < lowBattery -> BatteryTone.LOW
        else -> BatteryTone.NORMAL
    }

    /** 电量百分比、电量色调、充电状态与 RSSI 组合成顶栏状态。 */
    fun render(
        connection: ConnectionState,
        batteryPercent: Int?,
        charging: Boolean,
        rssi: Int?,
    ): TopBarState = TopBarState(connection, batteryPercent, tone(batteryPercent), charging, rssi)

    /** 充电中优先显示充电图标，否则按电量色调选图标。 */
    fun iconFor(state: TopBarState): String = when {
        // Charging wins even when the tone is CRITICAL.
        state.charging -> "bolt"
        state.tone == BatteryTone.CRITICAL -> "battery_alert"
        state.tone == BatteryTone.LOW -> "battery_low"
        else -> "battery_full"
    }

    /** 断链持续 3 秒及以上视为已断开；返回应进入的连接态。 */
    fun connectionAfterLinkLoss(elapsedSinceLossMs: Long): ConnectionState =
        if (elapsedSinceLossMs >= 3_000) ConnectionState.DISCONNECTED else ConnectionState.CONNECTED
}
