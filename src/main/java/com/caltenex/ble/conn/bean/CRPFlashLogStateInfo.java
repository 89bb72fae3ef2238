/*
 * Immutable busy flag plus two unsigned 32-bit values, read from the same reply offsets as
 * CRPFlashLogGenerateResult. They are held in longs so values above 2147483647 stay positive.
 */
package com.caltenex.ble.conn.bean;

/**
 * Flash 日志状态
 */
public class CRPFlashLogStateInfo {

    private final boolean busy;
    /**
     * 应答中偏移 1 和 5 处的两个 u32
     */
    private final long value1;
    private final long value2;

    public CRPFlashLogStateInfo(boolean busy, long value1, long value2) {
        this.busy = busy;
        this.value1 = value1;
        this.value2 = value2;
    }

    public boolean isBusy() {
        return busy;
    }

    public long getValue1() {
        return value1;
    }

    public long getValue2() {
        return value2;
    }
}
