/*
 * Holds a step breakdown for one history day as an integer list, stored as passed.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 步数详情
 */
public class CRPStepsDetailsInfo {

    private final CRPHistoryDay historyDay;
    private final List<Integer> list;

    public CRPStepsDetailsInfo(CRPHistoryDay historyDay, List<Integer> list) {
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
