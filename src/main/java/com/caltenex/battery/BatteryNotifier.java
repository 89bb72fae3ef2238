/*
 * Process-wide relay that logs battery readings and forwards them to one registered
 * CRPBatteryListener. While no listener is set, readings are only logged.
 */
package com.caltenex.battery;

import com.caltenex.ble.conn.listener.CRPBatteryListener;
import com.caltenex.ble.log.BleLog;

public class BatteryNotifier {

    public static BatteryNotifier getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches Holder, and JVM class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        private static BatteryNotifier INSTANCE = new BatteryNotifier();
    }

    private CRPBatteryListener listener;

    public void setListener(CRPBatteryListener listener) {
        this.listener = listener;
    }

    public void notifyBattery(int battery) {
        BleLog.d("battery: " + battery);
        if (listener != null) {
            listener.onBattery(battery);
        }
    }

    public void notifyRealTimeBattery(int battery, int voltage) {
        BleLog.d("battery: " + battery + ", mv");
        if (listener != null) {
            listener.onRealTimeBattery(battery, voltage);
        }
    }
}
