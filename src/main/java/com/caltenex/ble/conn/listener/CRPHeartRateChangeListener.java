/*
 * Listener for heart rate data: single readings, real-time readings, the timing interval in
 * minutes, a timed result object, and lists of history entries.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;

import java.util.List;

/**
 * 心率监听
 */
public interface CRPHeartRateChangeListener {

    void onHeartRate(int heartRate);

    void onRealtimeHeartRate(int heartRate);

    /**
     * @param interval 定时测量间隔，单位分钟
     */
    void onTimingInterval(int interval);

    void onTimingHeartRate(CRPHeartRateInfo info);

    void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> list);
}
