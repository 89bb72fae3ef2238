/*
 * Listener for shutter trigger events and the shutter enable state.
 */
package com.caltenex.ble.conn.listener;

/**
 * 拍照监听
 */
public interface CRPShutterListener {

    void onShutter();

    void onShutterState(boolean enable);
}
