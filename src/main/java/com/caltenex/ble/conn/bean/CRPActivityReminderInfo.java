/*
 * Mutable settings for the sedentary reminder, with every field false or zero until set. The hour,
 * period and step fields are Java bytes holding -128 to 127, so a step threshold of 200 can only
 * be stored as (byte) 200, which reads back as -56.
 */
package com.caltenex.ble.conn.bean;

/**
 * 久坐提醒
 */
public class CRPActivityReminderInfo {

    private boolean enable;
    private byte startHour;
    private byte endHour;
    /**
     * 提醒间隔
     */
    private byte period;
    /**
     * 间隔内步数低于此值时提醒
     */
    private byte steps;

    public boolean isEnable() {
        return enable;
    }

    public byte getStartHour() {
        return startHour;
    }

    public byte getEndHour() {
        return endHour;
    }

    public byte getPeriod() {
        return period;
    }

    public byte getSteps() {
        return steps;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStartHour(byte startHour) {
        this.startHour = startHour;
    }

    public void setEndHour(byte endHour) {
        this.endHour = endHour;
    }

    public void setPeriod(byte period) {
        this.period = period;
    }

    public void setSteps(byte steps) {
        this.steps = steps;
    }
}
