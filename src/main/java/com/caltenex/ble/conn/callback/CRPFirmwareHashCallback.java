/*
 * Callback interface that delivers a firmware hash as a String value.
 */
package com.caltenex.ble.conn.callback;

/**
 * 固件哈希回调
 */
public interface CRPFirmwareHashCallback {

    void onHash(String hash);
}
