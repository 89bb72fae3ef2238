/*
 * Callback receiving Gomore log data as bytes, plus a separate completion notification.
 */
package com.caltenex.ble.conn.callback;

/**
 * Gomore 日志回调
 */
public interface CRPGomoreLogCallback {

    void onGomoreLog(byte[] data);

    void onGomoreLogComplete();
}
