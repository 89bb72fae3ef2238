/*
 * Holds a menstrual prediction: the average cycle, the average duration, and parallel lists of the
 * upcoming start and end times.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 生理期预测
 */
public class CRPGomoreMenstrualPredictionInfo {

    private final int averageCycle;
    private final int averageDuration;
    /**
     * 之后几次的开始和结束时间，本地时间，单位毫秒
     */
    private final List<Long> nextStarts;
    /**
     * Entries pair with nextStarts by index and use the same local-millisecond unit. Both lists
     * are kept as the references passed in, so later changes by their owner show through the
     * getters.
     */
    private final List<Long> nextEnds;

    public CRPGomoreMenstrualPredictionInfo(int averageCycle, int averageDuration, List<Long> nextStarts, List<Long> nextEnds) {
        this.averageCycle = averageCycle;
        this.averageDuration = averageDuration;
        this.nextStarts = nextStarts;
        this.nextEnds = nextEnds;
    }

    public int getAverageCycle() {
        return averageCycle;
    }

    public int getAverageDuration() {
        return averageDuration;
    }

    public List<Long> getNextStarts() {
        return nextStarts;
    }

    public List<Long> getNextEnds() {
        return nextEnds;
    }
}
