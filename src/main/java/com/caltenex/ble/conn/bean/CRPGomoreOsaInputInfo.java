/*
 * Holds three sleep-apnea detection input values taken as unsigned bytes from a device reply.
 */
package com.caltenex.ble.conn.bean;

/**
 * 呼吸暂停检测输入数据
 */
public class CRPGomoreOsaInputInfo {

    /**
     * 应答中第 1-3 字节的无符号值
     */
    private final int value1;
    /**
     * An unsigned byte ranges from 0 to 255, but the constructor does not enforce that range on
     * any of the three ints.
     */
    private final int value2;
    private final int value3;

    public CRPGomoreOsaInputInfo(int value1, int value2, int value3) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue2() {
        return value2;
    }

    public int getValue3() {
        return value3;
    }
}
