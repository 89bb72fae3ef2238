/*
 * Listener for HRV: single values, the timing interval, timed measurement info and history lists,
 * shaped like the heart rate listener.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;

import java.util.List;

/**
 * HRV 监听
 */
public interface CRPHrvChangeListener {

    void onHrv(int hrv);

    void onTimingInterval(int interval);

    void onTimingHrv(CRPTimingHrvInfo info);

    void onHistoryHrv(List<CRPHistoryHrvInfo> list);
}
