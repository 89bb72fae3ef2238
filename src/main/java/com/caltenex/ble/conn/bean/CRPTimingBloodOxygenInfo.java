/*
 * Holds timed blood-oxygen values for one history day.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 定时血氧
 */
public class CRPTimingBloodOxygenInfo {

    private final CRPHistoryDay historyDay;
    /**
     * 大于 100 的值和今天尚未到来的时段为 0
     */
    private final List<Integer> list;

    /**
     * A 0 entry marks no usable reading. For example, averaging 96, 0 and 98 gives 64.67 unless
     * zeros are skipped.
     */
    public CRPTimingBloodOxygenInfo(CRPHistoryDay historyDay, List<Integer> list) {
        this.historyDay = historyDay;
        this.list = list;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Integer> getList() {
        return list;
    }
}
