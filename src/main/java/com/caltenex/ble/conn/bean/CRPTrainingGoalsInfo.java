/*
 * Pairs a CRPGoalsType with a long target value.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPGoalsType;

/**
 * 运动目标
 */
public class CRPTrainingGoalsInfo {

    private final CRPGoalsType type;
    /**
     * The target is a long, and the class stores it without relating it to type.
     */
    private final long goals;

    public CRPTrainingGoalsInfo(CRPGoalsType type, long goals) {
        this.type = type;
        this.goals = goals;
    }

    public CRPGoalsType getType() {
        return type;
    }

    public long getGoals() {
        return goals;
    }
}
