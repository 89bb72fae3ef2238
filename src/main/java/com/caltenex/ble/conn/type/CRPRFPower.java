/*
 * Radio transmit power levels coded 0 to 2. getValue encodes a chosen level, and getInstance
 * decodes a reported byte, returning null outside that range.
 */
package com.caltenex.ble.conn.type;

/**
 * 射频发射功率
 */
public enum CRPRFPower {

    LOW((byte) 0),
    MEDIUM((byte) 1),
    HIGH((byte) 2);

    private final byte value;

    CRPRFPower(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPRFPower getInstance(byte value) {
        for (CRPRFPower type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
