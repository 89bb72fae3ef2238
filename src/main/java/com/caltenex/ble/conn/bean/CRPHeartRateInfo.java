/*
 * Holds a timed heart-rate series: a start time, evenly spaced values, and the spacing between
 * them in minutes.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 定时心率
 */
public class CRPHeartRateInfo {

    /**
     * 第一个值的时间，单位毫秒
     */
    private final long startTime;
    /**
     * Value i falls at startTime + i * timeInterval * 60000 ms. For example, with an interval of
     * 5, index 3 lands 900000 ms after the start.
     */
    private final List<Integer> hrList;
    /**
     * 相邻两个值的间隔，单位分钟
     */
    private final int timeInterval;

    public CRPHeartRateInfo(long startTime, List<Integer> hrList, int timeInterval) {
        this.startTime = startTime;
        this.hrList = hrList;
        this.timeInterval = timeInterval;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<Integer> getHrList() {
        return hrList;
    }

    public int getTimeInterval() {
        return timeInterval;
    }
}
