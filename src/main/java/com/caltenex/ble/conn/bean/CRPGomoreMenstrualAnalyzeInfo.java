/*
 * Holds the result of a menstrual-cycle analysis, which is either a plain analysis value or a
 * prediction. The hasPrediction flag set at construction says which one applies.
 */
package com.caltenex.ble.conn.bean;

/**
 * 生理期分析结果
 */
public class CRPGomoreMenstrualAnalyzeInfo {

    private final boolean hasPrediction;
    /**
     * 没有预测时的分析值
     */
    private final int value;
    /**
     * The constructor accepts any reference here, including null, and does not check it against
     * hasPrediction, so read the flag before using this.
     */
    private final CRPGomoreMenstrualPredictionInfo prediction;

    public CRPGomoreMenstrualAnalyzeInfo(boolean hasPrediction, int value, CRPGomoreMenstrualPredictionInfo prediction) {
        this.hasPrediction = hasPrediction;
        this.value = value;
        this.prediction = prediction;
    }

    public boolean isHasPrediction() {
        return hasPrediction;
    }

    public int getValue() {
        return value;
    }

    public CRPGomoreMenstrualPredictionInfo getPrediction() {
        return prediction;
    }
}
