/*
 * Callback interface that delivers the RF power setting as a CRPRFPower.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPRFPower;

/**
 * 射频功率回调
 */
public interface CRPRFPowerCallback {

    void onPower(CRPRFPower power);
}
