/*
 * Callback interface that delivers the vibration strength as a CRPVibrationLevel.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPVibrationLevel;

/**
 * 震动强度回调
 */
public interface CRPVibrationLevelCallback {

    void onVibrationLevel(CRPVibrationLevel level);
}
