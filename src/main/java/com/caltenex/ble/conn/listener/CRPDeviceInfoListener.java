/*
 * Listener for device name and version, send-info outcome, and alert support.
 */
package com.caltenex.ble.conn.listener;

/**
 * 设备信息监听
 */
public interface CRPDeviceInfoListener {

    void onDeviceInfoChange(String name, String version);

    void onSendDeviceInfoState(boolean success);

    void onSupportAlertDeviceInfo(boolean support);
}
