/*
 * Decodes the one-byte product kind, 0 for a ring and 1 for a watch. getInstance returns null for
 * every other byte.
 */
package com.caltenex.ble.conn.type;

/**
 * 产品类型
 */
public enum CRPProductType {

    RING((byte) 0),
    WATCH((byte) 1);

    private final byte value;

    CRPProductType(byte value) {
        this.value = value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPProductType getInstance(byte value) {
        for (CRPProductType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
