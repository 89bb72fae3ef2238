/*
 * Callback interface that delivers the firmware version as a String.
 */
package com.caltenex.ble.conn.callback;

/**
 * 固件版本回调
 */
public interface CRPFirmwareVersionCallback {

    void onVersion(String version);
}
