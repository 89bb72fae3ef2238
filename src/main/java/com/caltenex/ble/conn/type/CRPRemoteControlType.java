/*
 * Remote-control targets coded 0 to 3. getValue supplies the byte to send, and getInstance maps a
 * received byte back by linear search, yielding null for codes outside 0 to 3.
 */
package com.caltenex.ble.conn.type;

/**
 * 遥控类型
 */
public enum CRPRemoteControlType {

    CAMERA((byte) 0),
    MUSIC((byte) 1),
    PAGE_TURN((byte) 2),
    VIDEO((byte) 3);

    private final byte value;

    CRPRemoteControlType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPRemoteControlType getInstance(byte value) {
        for (CRPRemoteControlType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
