/*
 * Listener receiving the sleep state as a single raw byte value.
 */
package com.caltenex.ble.conn.listener;

/**
 * 睡眠状态监听
 */
public interface CRPSleepStateListener {

    void onSleepStateChange(byte state);
}
