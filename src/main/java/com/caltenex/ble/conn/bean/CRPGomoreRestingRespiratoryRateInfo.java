/*
 * Holds a resting respiratory rate range as a min and max float pair. The constructor does not
 * check that min is at most max.
 */
package com.caltenex.ble.conn.bean;

/**
 * 静息呼吸率
 */
public class CRPGomoreRestingRespiratoryRateInfo {

    private final float min;
    private final float max;

    public CRPGomoreRestingRespiratoryRateInfo(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
