/*
 * Goal kinds with byte codes 0 to 4, where 0 means no goal. getInstance decodes both training
 * reports and daily-goal indexes.
 */
package com.caltenex.ble.conn.type;

/**
 * 目标类型
 */
public enum CRPGoalsType {

    NOT_GOALS((byte) 0),
    STEPS((byte) 1),
    CALORIES((byte) 2),
    TRAINING_TIME((byte) 3),
    DISTANCE((byte) 4);

    private final byte value;

    CRPGoalsType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * 运动目标（training）上报的是目标类型的值，0 为无目标；每日目标上报的是目标在每日目标里的序号
     * （0 步数、1 卡路里、2 运动时长、3 距离），没有“无目标”。未知的值返回 null。
     */
    public static CRPGoalsType getInstance(byte value, boolean training) {
        // Example: daily index 2 becomes 3 and yields TRAINING_TIME. Daily index 4 becomes 5 and
        // yields null.
        int goalsValue = training ? value : value + 1;
        for (CRPGoalsType type : values()) {
            if (type.value == goalsValue) {
                return type;
            }
        }
        return null;
    }
}
