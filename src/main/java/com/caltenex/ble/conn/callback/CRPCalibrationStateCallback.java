/*
 * Callback reporting completion flags for SAR and light-leakage calibration states.
 */
package com.caltenex.ble.conn.callback;

/**
 * 校准状态回调
 */
public interface CRPCalibrationStateCallback {

    void onSARCalibrationState(boolean complete);

    void onLightLeakageCalibrationState(boolean complete);
}
