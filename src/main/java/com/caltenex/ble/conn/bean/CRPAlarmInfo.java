/*
 * Alarm record whose id, time, repeat mask and enable flag are fixed at construction; only the
 * date can change afterwards.
 */
package com.caltenex.ble.conn.bean;

import java.util.Date;

/**
 * 闹钟
 */
public class CRPAlarmInfo {

    private final int id;
    private final int hour;
    private final int minute;
    /**
     * 星期掩码：0x7F 每天，0 只响一次（使用 date），其他为每周
     */
    private final int repeatMode;
    private final boolean enable;
    /**
     * 只响一次的闹钟的日期
     */
    private Date date;

    public CRPAlarmInfo(int id, int hour, int minute, int repeatMode, boolean enable) {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
        this.repeatMode = repeatMode;
        this.enable = enable;
    }

    public int getId() {
        return id;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public boolean isEnable() {
        return enable;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
