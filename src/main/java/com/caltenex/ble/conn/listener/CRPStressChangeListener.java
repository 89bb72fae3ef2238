/*
 * Listener for stress: single values, the timing interval, timed measurement info and history
 * lists, shaped like the heart rate and HRV listeners.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;

import java.util.List;

/**
 * 压力监听
 */
public interface CRPStressChangeListener {

    void onStressChange(int stress);

    void onTimingInterval(int interval);

    void onTimingStress(CRPTimingStressInfo info);

    void onHistoryStressChange(List<CRPHistoryStressInfo> list);
}
