/*
 * Callback interface that receives a changed MTU value as an int.
 */
package com.caltenex.ble.conn.callback;

/**
 * MTU 回调
 */
public interface CRPMtuChangeCallback {

    void onMtuChange(int mtu);
}
