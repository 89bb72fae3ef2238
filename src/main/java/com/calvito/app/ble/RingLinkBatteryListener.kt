/*
 * Forwards each battery callback to RingLink.setBattery with a label; the real-time label also
 * carries the voltage in mV.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.listener.CRPBatteryListener

class RingLinkBatteryListener : CRPBatteryListener {
    override fun onBattery(battery: Int) {
        RingLink.setBattery(battery, "普通")
    }

    override fun onRealTimeBattery(battery: Int, voltage: Int) {
        RingLink.setBattery(battery, "实时 ${voltage}mV")
    }
}
