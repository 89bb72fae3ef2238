/*
 * Callback interface that delivers the device restart count as an int.
 */
package com.caltenex.ble.conn.callback;

/**
 * 重启次数回调
 */
public interface CRPRestartCountCallback {

    void onRestartCount(int count);
}
