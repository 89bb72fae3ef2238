/*
 * Holds one day of body-temperature history: the day it belongs to and a list of per-slot
 * readings.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 历史体温
 */
public class CRPHistoryTempInfo {

    private final CRPHistoryDay historyDay;
    /**
     * 今天尚未到来的时段为 null
     */
    private final List<Float> tempList;

    /**
     * List<Float> allows the null slots described on tempList. Unboxing such an entry to a float
     * throws a NullPointerException.
     */
    public CRPHistoryTempInfo(CRPHistoryDay historyDay, List<Float> tempList) {
        this.historyDay = historyDay;
        this.tempList = tempList;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Float> getTempList() {
        return tempList;
    }
}
