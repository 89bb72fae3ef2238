/*
 * Holds one entry from the training history: the local start time, the raw device start time, and
 * an integer type code.
 */
package com.caltenex.ble.conn.bean;

/**
 * 历史运动
 */
public class CRPHistoryTrainingInfo {

    /**
     * 本地时间，单位毫秒；设备时间为 0 时也为 0
     */
    private final long startTime;
    /**
     * This is the device start time. As noted on startTime, a 0 here means startTime is also 0, so
     * either field can be tested for a missing start.
     */
    private final long rawStartTime;
    private final int type;

    public CRPHistoryTrainingInfo(long startTime, long rawStartTime, int type) {
        this.startTime = startTime;
        this.rawStartTime = rawStartTime;
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRawStartTime() {
        return rawStartTime;
    }

    public int getType() {
        return type;
    }
}
