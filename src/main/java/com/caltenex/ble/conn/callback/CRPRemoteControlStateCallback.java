/*
 * Callback reporting remote control state; the write proxy fires it after sending.
 */
package com.caltenex.ble.conn.callback;

/**
 * 遥控开关回调
 */
public interface CRPRemoteControlStateCallback {

    void onRemoteControlState(boolean open);
}
