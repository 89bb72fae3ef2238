/*
 * Maps the device's one-byte activation flag to an enum and back. getValue gives the byte to send,
 * and getInstance scans values() and returns null for any byte it does not match.
 */
package com.caltenex.ble.conn.type;

/**
 * 激活状态
 */
public enum CRPActivationState {

    NOT_ACTIVATED((byte) 0),
    ACTIVATED((byte) 1);

    private final byte value;

    CRPActivationState(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPActivationState getInstance(byte value) {
        for (CRPActivationState type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
