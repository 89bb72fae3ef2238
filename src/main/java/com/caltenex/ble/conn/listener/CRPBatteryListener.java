package com.caltenex.ble.conn.listener;

/**
 * 电量监听
 */
public interface CRPBatteryListener {

    void onBattery(int battery);

    /**
     * @param voltage 电压，单位 mV
     */
    void onRealTimeBattery(int battery, int voltage);
}
