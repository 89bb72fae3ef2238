/*
 * Callback reporting success flags for SAR and light-leakage calibration separately.
 */
package com.caltenex.ble.conn.callback;

/**
 * 校准结果回调
 */
public interface CRPCalibrationCallback {

    void onSARCalibrationSuccess(boolean success);

    void onLightLeakageCalibrationSuccess(boolean success);
}
