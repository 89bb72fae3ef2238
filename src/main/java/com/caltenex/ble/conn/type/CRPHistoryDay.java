/*
 * Names the seven history days as byte offsets back from today, 0 for today through 6 for six days
 * ago. getValue goes into query payloads, and getInstance decodes a byte, returning null past 6.
 */
package com.caltenex.ble.conn.type;

/**
 * 历史数据的日期
 */
public enum CRPHistoryDay {

    TODAY((byte) 0),
    YESTERDAY((byte) 1),
    DAYS_AGO_2((byte) 2),
    DAYS_AGO_3((byte) 3),
    DAYS_AGO_4((byte) 4),
    DAYS_AGO_5((byte) 5),
    DAYS_AGO_6((byte) 6);

    private final byte value;

    CRPHistoryDay(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPHistoryDay getInstance(byte value) {
        for (CRPHistoryDay type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
