/*
 * Decodes the device's one-byte blood oxygen measurement mode. getInstance compares against each
 * constant's byte in declaration order, so a byte such as 4 yields null.
 */
package com.caltenex.ble.conn.type;

/**
 * 血氧测量方式
 */
public enum CRPBloodOxygenType {

    NOT_SUPPORT((byte) 0),
    ONCE((byte) 1),
    TIMING((byte) 2),
    SLEEP((byte) 3);

    private final byte value;

    CRPBloodOxygenType(byte value) {
        this.value = value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPBloodOxygenType getInstance(byte value) {
        for (CRPBloodOxygenType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
