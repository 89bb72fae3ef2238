/*
 * Immutable holder for one day's voltage history: the constructor stores a day and two integer
 * lists, and each getter returns the stored reference.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 电压历史
 */
public class CRPVoltageInfo {

    private final CRPHistoryDay historyDay;
    private final List<Integer> voltages;
    private final List<Integer> secondaryValues;

    /**
     * The lists are stored as given, neither copied nor null-checked, so the caller and this
     * object share them.
     */
    public CRPVoltageInfo(CRPHistoryDay historyDay, List<Integer> voltages, List<Integer> secondaryValues) {
        this.historyDay = historyDay;
        this.voltages = voltages;
        this.secondaryValues = secondaryValues;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Integer> getVoltages() {
        return voltages;
    }

    public List<Integer> getSecondaryValues() {
        return secondaryValues;
    }
}
