/*
 * Decodes a one-byte upgrade type, 0 normal or 1 bootloader, by scanning the constants. Any other
 * byte gives null.
 */
package com.caltenex.ble.conn.type;

/**
 * 固件升级类型
 */
public enum CRPOtaType {

    NORMAL((byte) 0),
    BOOTLOADER((byte) 1);

    private final byte value;

    CRPOtaType(byte value) {
        this.value = value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPOtaType getInstance(byte value) {
        for (CRPOtaType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
