/*
 * Listener for air and wear test completion, plus max and min thresholds in minutes.
 */
package com.caltenex.ble.conn.listener;

/**
 * 阈值监听
 */
public interface CRPThresholdChangeListener {

    void onAirTestComplete();

    void onWearTestComplete();

    void onThreshold(int maxTimeMinute, int minTimeMinute);
}
