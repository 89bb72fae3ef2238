/*
 * Callback reporting whether heart-rate alerting is enabled and its threshold.
 */
package com.caltenex.ble.conn.callback;

/**
 * 心率预警回调
 */
public interface CRPHeartRateAlertCallback {

    void onHeartRateAlert(boolean enable, int threshold);
}
