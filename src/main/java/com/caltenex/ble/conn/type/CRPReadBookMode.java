/*
 * A two-state switch coded 0 for off and 1 for on. getValue encodes it, and getInstance decodes
 * it, giving null for any other byte.
 */
package com.caltenex.ble.conn.type;

/**
 * 阅读模式
 */
public enum CRPReadBookMode {

    OFF((byte) 0),
    ON((byte) 1);

    private final byte value;

    CRPReadBookMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPReadBookMode getInstance(byte value) {
        for (CRPReadBookMode type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
