/*
 * Listener interface that receives the device signal strength as an int.
 */
package com.caltenex.ble.conn.listener;

/**
 * 信号强度监听
 */
public interface CRPDeviceRssiListener {

    void onDeviceRssi(int rssi);
}
