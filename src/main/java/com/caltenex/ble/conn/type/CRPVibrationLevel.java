/*
 * Vibration strength coded 0 off through 3 high. getValue encodes it, and getInstance decodes a
 * byte by scanning the constants, with null for anything outside 0 to 3.
 */
package com.caltenex.ble.conn.type;

/**
 * 震动强度
 */
public enum CRPVibrationLevel {

    OFF((byte) 0),
    LOW((byte) 1),
    MEDIUM((byte) 2),
    HIGH((byte) 3);

    private final byte value;

    CRPVibrationLevel(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPVibrationLevel getInstance(byte value) {
        for (CRPVibrationLevel type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
