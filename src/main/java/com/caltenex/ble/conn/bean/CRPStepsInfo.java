/*
 * Holds a step summary: step count, distance and calories as ints, with no units or conversions
 * applied in this class.
 */
package com.caltenex.ble.conn.bean;

/**
 * 步数
 */
public class CRPStepsInfo {

    private final int steps;
    private final int distance;
    private final int calories;

    public CRPStepsInfo(int steps, int distance, int calories) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
    }

    public int getSteps() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }
}
