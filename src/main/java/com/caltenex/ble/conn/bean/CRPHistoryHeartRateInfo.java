/*
 * Holds one historical heart-rate reading: a Date, the raw device time in milliseconds, and the
 * integer rate.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

/**
 * 历史心率
 */
public class CRPHistoryHeartRateInfo {

    /**
     * java.util.Date is mutable, and getDate hands out this same object, so copy it before
     * changing it.
     */
    private final Date date;
    /**
     * 设备时间，单位毫秒
     */
    private final long rawTime;
    private final int hr;

    public CRPHistoryHeartRateInfo(Date date, long rawTime, int hr) {
        this.date = date;
        this.rawTime = rawTime;
        this.hr = hr;
    }

    public Date getDate() {
        return date;
    }

    public long getRawTime() {
        return rawTime;
    }

    public int getHr() {
        return hr;
    }
}
