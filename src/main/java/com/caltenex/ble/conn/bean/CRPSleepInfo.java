/*
 * Holds a sleep summary: an id, local start and end times in milliseconds, and deep, light and
 * awake durations.
 */
package com.caltenex.ble.conn.bean;

/**
 * 睡眠
 */
public class CRPSleepInfo {

    private final int id;
    /**
     * 本地时间，单位毫秒
     */
    private final long startTime;
    private final long endTime;
    /**
     * 时长，单位分钟
     */
    private final int deepTime;
    /**
     * The constructor does not check these durations against endTime - startTime. For example, a
     * 7-hour span is 25200000 ms, or 420 minutes.
     */
    private final int lightTime;
    private final int awakeTime;

    public CRPSleepInfo(int id, long startTime, long endTime, int deepTime, int lightTime, int awakeTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deepTime = deepTime;
        this.lightTime = lightTime;
        this.awakeTime = awakeTime;
    }

    public int getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getDeepTime() {
        return deepTime;
    }

    public int getLightTime() {
        return lightTime;
    }

    public int getAwakeTime() {
        return awakeTime;
    }
}
