/*
 * One daily training record. Type, local start and end time, steps and calories are fixed by the
 * constructor. The id, heart rate, device-clock times, heart-rate range and heart-rate list are
 * filled in later through setters. Until set they read as 0, null or false, so an unset id or
 * heart rate cannot be told apart from a real 0.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 每日运动
 */
public class CRPDailyTrainingInfo {

    private final int type;
    /**
     * 本地时间，单位毫秒
     */
    private final long startTime;
    private final long endTime;
    private final int steps;
    private final int calories;
    private int id;
    private int heartRate;
    /**
     * 设备时间，单位毫秒
     */
    private long rawStartDate;
    private long rawEndDate;
    /**
     * Null until setHeartRateRange is called.
     */
    private CRPDailyTrainingHeartRateRangeInfo heartRateRange;
    /**
     * Null until setHeartRates is called, regardless of supportHeartRateList, so callers must
     * null-check the list itself and not rely on the flag alone.
     */
    private List<Integer> heartRates;
    private boolean supportHeartRateList;

    public CRPDailyTrainingInfo(int type, long startTime, long endTime, int steps, int calories) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.steps = steps;
        this.calories = calories;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getSteps() {
        return steps;
    }

    public int getCalories() {
        return calories;
    }

    public int getId() {
        return id;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public long getRawStartDate() {
        return rawStartDate;
    }

    public long getRawEndDate() {
        return rawEndDate;
    }

    public CRPDailyTrainingHeartRateRangeInfo getHeartRateRange() {
        return heartRateRange;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }

    public boolean isSupportHeartRateList() {
        return supportHeartRateList;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setRawStartDate(long rawStartDate) {
        this.rawStartDate = rawStartDate;
    }

    public void setRawEndDate(long rawEndDate) {
        this.rawEndDate = rawEndDate;
    }

    public void setHeartRateRange(CRPDailyTrainingHeartRateRangeInfo heartRateRange) {
        this.heartRateRange = heartRateRange;
    }

    public void setHeartRates(List<Integer> heartRates) {
        this.heartRates = heartRates;
    }

    public void setSupportHeartRateList(boolean supportHeartRateList) {
        this.supportHeartRateList = supportHeartRateList;
    }
}
