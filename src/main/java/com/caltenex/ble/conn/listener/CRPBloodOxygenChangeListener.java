/*
 * Listener for blood oxygen data: single readings, the supported measurement type, the timing
 * interval in minutes, timed results as an info object, and history lists.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.type.CRPBloodOxygenType;

import java.util.List;

/**
 * 血氧监听
 */
public interface CRPBloodOxygenChangeListener {

    void onBloodOxygen(int bloodOxygen);

    void onSupportBloodOxygenType(CRPBloodOxygenType type);

    /**
     * @param interval 定时测量间隔，单位分钟
     */
    void onTimingInterval(int interval);

    void onTimingBloodOxygen(CRPTimingBloodOxygenInfo info);

    void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> list);
}
