/*
 * Listener reporting whether the device is currently being worn, as a boolean.
 */
package com.caltenex.ble.conn.listener;

/**
 * 佩戴状态监听
 */
public interface CRPWearStateChangeListener {

    void onWearStateChange(boolean wearing);
}
