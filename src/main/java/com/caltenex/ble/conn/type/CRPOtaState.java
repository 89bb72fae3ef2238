/*
 * Decodes the device's one-byte upgrade state, 0 idle through 3 failed. getInstance returns the
 * first constant with a matching byte, or null for anything else.
 */
package com.caltenex.ble.conn.type;

/**
 * 固件升级状态
 */
public enum CRPOtaState {

    IDLE((byte) 0),
    UPGRADING((byte) 1),
    SUCCESS((byte) 2),
    FAILED((byte) 3);

    private final byte value;

    CRPOtaState(byte value) {
        this.value = value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPOtaState getInstance(byte value) {
        for (CRPOtaState type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
