/*
 * No-argument callback; the write proxy fires it after writing a shutdown frame.
 */
package com.caltenex.ble.conn.callback;

/**
 * 关机回调
 */
public interface CRPShutDownCallback {

    void onShutDown();
}
