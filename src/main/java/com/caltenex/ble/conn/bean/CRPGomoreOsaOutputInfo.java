/*
 * Holds sleep-apnea detection output. The apnea, hypopnea and snore values are set by both
 * constructors, while the three blood-oxygen fields are filled only by the six-argument
 * constructor.
 */
package com.caltenex.ble.conn.bean;

/**
 * 呼吸暂停检测输出数据
 */
public class CRPGomoreOsaOutputInfo {

    private final int apnea;
    private final int hypopnea;
    private final int snore;
    /**
     * Unlike the counts above, these fields are not final, so the three-argument constructor can
     * leave them at Java's defaults of 0.0f and 0.
     */
    private float minSpo2;
    private float meanSpo2;
    private int durationBelow90;

    /**
     * In this short form, minSpo2, meanSpo2 and durationBelow90 read back as zero, which looks the
     * same as a real zero reading.
     */
    public CRPGomoreOsaOutputInfo(int apnea, int hypopnea, int snore) {
        this.apnea = apnea;
        this.hypopnea = hypopnea;
        this.snore = snore;
    }

    public CRPGomoreOsaOutputInfo(int apnea, int hypopnea, int snore, float minSpo2, float meanSpo2, int durationBelow90) {
        this.apnea = apnea;
        this.hypopnea = hypopnea;
        this.snore = snore;
        this.minSpo2 = minSpo2;
        this.meanSpo2 = meanSpo2;
        this.durationBelow90 = durationBelow90;
    }

    public int getApnea() {
        return apnea;
    }

    public int getHypopnea() {
        return hypopnea;
    }

    public int getSnore() {
        return snore;
    }

    public float getMinSpo2() {
        return minSpo2;
    }

    public float getMeanSpo2() {
        return meanSpo2;
    }

    public int getDurationBelow90() {
        return durationBelow90;
    }
}
