/*
 * Holds three real-time energy consumption floats read from a device reply. The constructor fixes
 * all three, and the getters only return them, so an instance never changes after creation.
 */
package com.caltenex.ble.conn.bean;

/**
 * 实时能量消耗
 */
public class CRPGomoreEnergyConsumptionInfo {

    /**
     * 应答中偏移 1、5、9 处的三个 float
     */
    private final float value1;
    /**
     * These are the second and third floats; each is stored exactly as passed, with no scaling or
     * range check.
     */
    private final float value2;
    private final float value3;

    public CRPGomoreEnergyConsumptionInfo(float value1, float value2, float value3) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    public float getValue1() {
        return value1;
    }

    public float getValue2() {
        return value2;
    }

    public float getValue3() {
        return value3;
    }
}
