/*
 * Holds one historical HRV reading, pairing a Date and the raw device time in milliseconds with a
 * float value.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

/**
 * 历史 HRV
 */
public class CRPHistoryHrvInfo {

    private final Date date;
    /**
     * 设备时间，单位毫秒
     */
    private final long rawTime;
    /**
     * HRV is stored as a float here, whereas CRPTimingHrvInfo keeps HRV values as integers.
     */
    private final float hrvValue;

    public CRPHistoryHrvInfo(Date date, long rawTime, float hrvValue) {
        this.date = date;
        this.rawTime = rawTime;
        this.hrvValue = hrvValue;
    }

    public Date getDate() {
        return date;
    }

    public long getRawTime() {
        return rawTime;
    }

    public float getHrvValue() {
        return hrvValue;
    }
}
