/*
 * Decodes the one-byte temperature measurement mode, where 0 means unsupported. getInstance
 * returns null for any byte other than 0, 1 or 2.
 */
package com.caltenex.ble.conn.type;

/**
 * 体温测量方式
 */
public enum CRPTempType {

    NOT_SUPPORT((byte) 0),
    SLEEP_TEMP((byte) 1),
    TIMING_TEMP((byte) 2);

    private final byte value;

    CRPTempType(byte value) {
        this.value = value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPTempType getInstance(byte value) {
        for (CRPTempType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
