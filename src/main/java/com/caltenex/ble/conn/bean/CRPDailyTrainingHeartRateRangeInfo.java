/*
 * Immutable id plus five heart-rate zone values for one daily training. All six constructor
 * arguments are ints in the fixed order id, warmUp, fatBurning, cardiopulmonaryStrengthening,
 * enduranceStrengthening, anaerobicLimit. Two swapped arguments still compile and silently land in
 * the wrong getter.
 */
package com.caltenex.ble.conn.bean;

/**
 * 每日运动的心率区间
 */
public class CRPDailyTrainingHeartRateRangeInfo {

    private final int id;
    private final int warmUp;
    private final int fatBurning;
    private final int cardiopulmonaryStrengthening;
    private final int enduranceStrengthening;
    private final int anaerobicLimit;

    public CRPDailyTrainingHeartRateRangeInfo(int id, int warmUp, int fatBurning, int cardiopulmonaryStrengthening, int enduranceStrengthening, int anaerobicLimit) {
        this.id = id;
        this.warmUp = warmUp;
        this.fatBurning = fatBurning;
        this.cardiopulmonaryStrengthening = cardiopulmonaryStrengthening;
        this.enduranceStrengthening = enduranceStrengthening;
        this.anaerobicLimit = anaerobicLimit;
    }

    public int getId() {
        return id;
    }

    public int getWarmUp() {
        return warmUp;
    }

    public int getFatBurning() {
        return fatBurning;
    }

    public int getCardiopulmonaryStrengthening() {
        return cardiopulmonaryStrengthening;
    }

    public int getEnduranceStrengthening() {
        return enduranceStrengthening;
    }

    public int getAnaerobicLimit() {
        return anaerobicLimit;
    }
}
