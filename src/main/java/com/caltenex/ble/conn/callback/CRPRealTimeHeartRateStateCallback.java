/*
 * Callback reporting whether the real-time heart rate state change succeeded.
 */
package com.caltenex.ble.conn.callback;

/**
 * 实时心率状态回调
 */
public interface CRPRealTimeHeartRateStateCallback {

    void onRealTimeHeartRateState(boolean success);
}
