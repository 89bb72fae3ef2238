/*
 * Holds one historical blood-oxygen reading: a Date, the raw device time in milliseconds, and the
 * integer value.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

/**
 * 历史血氧
 */
public class CRPHistoryBloodOxygenInfo {

    /**
     * Date is mutable and getDate returns this same object, so changing it through the getter
     * alters this record.
     */
    private final Date date;
    /**
     * 设备时间，单位毫秒
     */
    private final long rawTime;
    private final int bo;

    public CRPHistoryBloodOxygenInfo(Date date, long rawTime, int bo) {
        this.date = date;
        this.rawTime = rawTime;
        this.bo = bo;
    }

    public Date getDate() {
        return date;
    }

    public long getRawTime() {
        return rawTime;
    }

    public int getBo() {
        return bo;
    }
}
