/*
 * Immutable status plus two unsigned 32-bit values held in longs. A Java int would turn 0xFFFFFFFF
 * into -1, while a long keeps it as 4294967295.
 */
package com.caltenex.ble.conn.bean;

/**
 * Flash 日志生成结果
 */
public class CRPFlashLogGenerateResult {

    private final int status;
    /**
     * 应答中偏移 1 和 5 处的两个 u32
     */
    private final long value1;
    private final long value2;

    public CRPFlashLogGenerateResult(int status, long value1, long value2) {
        this.status = status;
        this.value1 = value1;
        this.value2 = value2;
    }

    public int getStatus() {
        return status;
    }

    public long getValue1() {
        return value1;
    }

    public long getValue2() {
        return value2;
    }
}
