/*
 * Training session states coded 0 end, 1 start, 2 pause and 3 continue. getValue encodes a state,
 * and getInstance decodes a reported byte, returning null for unknown bytes.
 */
package com.caltenex.ble.conn.type;

/**
 * 运动状态
 */
public enum CRPTrainingState {

    END((byte) 0),
    START((byte) 1),
    PAUSE((byte) 2),
    CONTINUE((byte) 3);

    private final byte value;

    CRPTrainingState(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 未知的值返回 null
     */
    public static CRPTrainingState getInstance(byte value) {
        for (CRPTrainingState type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
