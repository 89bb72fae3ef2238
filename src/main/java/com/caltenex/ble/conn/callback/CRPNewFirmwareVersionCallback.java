/*
 * Callback with two outcomes: a newer firmware version string, or already latest.
 */
package com.caltenex.ble.conn.callback;

/**
 * 新固件版本检查回调
 */
public interface CRPNewFirmwareVersionCallback {

    void onNewFirmwareVersion(String version);

    void onLatestVersion();
}
