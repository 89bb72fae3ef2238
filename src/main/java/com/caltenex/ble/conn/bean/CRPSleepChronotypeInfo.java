/*
 * Holds a single integer sleep chronotype code.
 */
package com.caltenex.ble.conn.bean;

/**
 * 睡眠时型
 */
public class CRPSleepChronotypeInfo {

    private final int type;

    public CRPSleepChronotypeInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
