/*
 * Holds all-day physical strength values for one history day as an integer list.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 全天体力值
 */
public class CRPPhysicalStrengthInfo {

    private final CRPHistoryDay historyDay;
    /**
     * The list reference is kept as given, so later changes by its owner show through getList.
     */
    private final List<Integer> list;

    public CRPPhysicalStrengthInfo(CRPHistoryDay historyDay, List<Integer> list) {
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
