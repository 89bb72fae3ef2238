/*
 * Callback interface reporting the light switch as a single open boolean.
 */
package com.caltenex.ble.conn.callback;

/**
 * 灯光开关回调
 */
public interface CRPLightSwitchCallback {

    void onLightSwitch(boolean open);
}
