/*
 * Holds one historical stress reading: a Date, the raw device time in milliseconds, and a float
 * stress value.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

/**
 * 历史压力
 */
public class CRPHistoryStressInfo {

    /**
     * The constructor accepts date and rawTime independently and does not check that they describe
     * the same moment.
     */
    private final Date date;
    /**
     * 设备时间，单位毫秒
     */
    private final long rawTime;
    private final float stress;

    public CRPHistoryStressInfo(Date date, long rawTime, float stress) {
        this.date = date;
        this.rawTime = rawTime;
        this.stress = stress;
    }

    public Date getDate() {
        return date;
    }

    public long getRawTime() {
        return rawTime;
    }

    public float getStress() {
        return stress;
    }
}
