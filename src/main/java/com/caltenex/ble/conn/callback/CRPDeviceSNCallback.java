/*
 * Callback interface that delivers the device serial number as a String.
 */
package com.caltenex.ble.conn.callback;

/**
 * 设备序列号回调
 */
public interface CRPDeviceSNCallback {

    void onDeviceSN(String sn);
}
