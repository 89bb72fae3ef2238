/*
 * Pairs each display feature with its byte code 0 to 6. getValue encodes a feature for sending,
 * and getInstance decodes a received byte by linear search.
 */
package com.caltenex.ble.conn.type;

/**
 * 显示功能
 */
public enum CRPDisplayFeature {

    TIME((byte) 0),
    STEPS((byte) 1),
    CALORIES((byte) 2),
    DISTANCE((byte) 3),
    HEART_RATE((byte) 4),
    BLOOD_OXYGEN((byte) 5),
    BATTERY((byte) 6);

    private final byte value;

    CRPDisplayFeature(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPDisplayFeature getInstance(byte value) {
        // Any byte outside 0 to 6, including a negative byte, falls through to null.
        for (CRPDisplayFeature type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
