/*
 * Callback interface reporting whether SOS is enabled, as one boolean.
 */
package com.caltenex.ble.conn.callback;

/**
 * SOS 状态回调
 */
public interface CRPSosStateCallback {

    void onSosState(boolean enable);
}
