/*
 * Listener receiving a voltage history object, which carries its own history day.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPVoltageInfo;

/**
 * 电压历史监听
 */
public interface CRPDeviceVoltageListener {

    void onHistoryVoltage(CRPVoltageInfo info);
}
