/*
 * Bundles one Gomore test sample: its time and timezone, seven raw byte blocks, PPG and three-axis
 * accelerometer arrays with their counts, reference inputs such as altitude, heart rate and speed,
 * and results whose names end in Out. Only the implicit no-argument constructor exists, so every
 * field starts at 0 or null. Fields are filled through setters in any order, and each getter
 * returns whatever was last set.
 */
package com.caltenex.ble.conn.bean;

/**
 * Gomore 测试数据
 */
public class CRPGomoreTestInfo {

    /**
     * Int fields start at 0, and nothing records whether a setter was called, so an unset time
     * reads the same as time 0.
     */
    private int time;
    private int timezone;
    /**
     * The seven raw blocks are held by reference. The bean does not relate them to the parsed
     * fields below.
     */
    private byte[] rawBytes0;
    private byte[] rawBytes1;
    private byte[] rawBytes2;
    private byte[] rawBytes3;
    private byte[] rawBytes4;
    private byte[] rawBytes5;
    private byte[] rawBytes6;
    /**
     * Array lengths are not checked against ppgLength, accLength or ppgNumChannels, so a caller
     * that reads both must keep them consistent.
     */
    private float[] ppg1;
    private float[] ppg2;
    private float[] accx;
    private float[] accy;
    private float[] accz;
    /**
     * Java bytes are signed, so a count above 127 reads back negative. For example, (byte) 200 is
     * stored as -56, and -56 & 0xFF restores 200.
     */
    private byte ppgNumChannels;
    private byte ppgLength;
    private byte accLength;
    /**
     * The reference inputs default to 0.0f when unset, which looks the same as a real zero
     * reading.
     */
    private float altitude;
    private float hrRef;
    private float speedRef;
    /**
     * Fields ending in Out hold results. The step count is a float here, not an int.
     */
    private float stepCountOut;
    private float kcalOut;
    private byte activeTypeOut;
    private byte sleepStageOut;
    private byte sleepStageStatusOut;
    private byte sleepStagePpgOnOffOut;
    /**
     * The bean does not check the end stamp against the start stamp or against the minute count.
     */
    private int sleepPeriodStartTSOut;
    private int sleepPeriodEndTSOut;
    private int sleepPeriodNumMinutesOut;
    private byte sleepPeriodStatusOut;
    /**
     * These are single status bytes that are only stored and returned. Mask them with 0xFF if
     * values above 127 can occur.
     */
    private byte wearing;
    private byte accMotion;

    public int getTime() {
        return time;
    }

    public int getTimezone() {
        return timezone;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this bean's
     * contents.
     */
    public byte[] getRawBytes0() {
        return rawBytes0;
    }

    public byte[] getRawBytes1() {
        return rawBytes1;
    }

    public byte[] getRawBytes2() {
        return rawBytes2;
    }

    public byte[] getRawBytes3() {
        return rawBytes3;
    }

    public byte[] getRawBytes4() {
        return rawBytes4;
    }

    public byte[] getRawBytes5() {
        return rawBytes5;
    }

    public byte[] getRawBytes6() {
        return rawBytes6;
    }

    public float[] getPpg1() {
        return ppg1;
    }

    public float[] getPpg2() {
        return ppg2;
    }

    public float[] getAccx() {
        return accx;
    }

    public float[] getAccy() {
        return accy;
    }

    public float[] getAccz() {
        return accz;
    }

    public byte getPpgNumChannels() {
        return ppgNumChannels;
    }

    public byte getPpgLength() {
        return ppgLength;
    }

    public byte getAccLength() {
        return accLength;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getHrRef() {
        return hrRef;
    }

    public float getSpeedRef() {
        return speedRef;
    }

    public float getStepCountOut() {
        return stepCountOut;
    }

    public float getKcalOut() {
        return kcalOut;
    }

    public byte getActiveTypeOut() {
        return activeTypeOut;
    }

    public byte getSleepStageOut() {
        return sleepStageOut;
    }

    public byte getSleepStageStatusOut() {
        return sleepStageStatusOut;
    }

    public byte getSleepStagePpgOnOffOut() {
        return sleepStagePpgOnOffOut;
    }

    public int getSleepPeriodStartTSOut() {
        return sleepPeriodStartTSOut;
    }

    public int getSleepPeriodEndTSOut() {
        return sleepPeriodEndTSOut;
    }

    public int getSleepPeriodNumMinutesOut() {
        return sleepPeriodNumMinutesOut;
    }

    public byte getSleepPeriodStatusOut() {
        return sleepPeriodStatusOut;
    }

    public byte getWearing() {
        return wearing;
    }

    public byte getAccMotion() {
        return accMotion;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getRawBytes0.
     */
    public void setRawBytes0(byte[] rawBytes0) {
        this.rawBytes0 = rawBytes0;
    }

    public void setRawBytes1(byte[] rawBytes1) {
        this.rawBytes1 = rawBytes1;
    }

    public void setRawBytes2(byte[] rawBytes2) {
        this.rawBytes2 = rawBytes2;
    }

    public void setRawBytes3(byte[] rawBytes3) {
        this.rawBytes3 = rawBytes3;
    }

    public void setRawBytes4(byte[] rawBytes4) {
        this.rawBytes4 = rawBytes4;
    }

    public void setRawBytes5(byte[] rawBytes5) {
        this.rawBytes5 = rawBytes5;
    }

    public void setRawBytes6(byte[] rawBytes6) {
        this.rawBytes6 = rawBytes6;
    }

    /**
     * Keeps the passed float array by reference; the same sharing applies to ppg2 and the three
     * accelerometer arrays.
     */
    public void setPpg1(float[] ppg1) {
        this.ppg1 = ppg1;
    }

    public void setPpg2(float[] ppg2) {
        this.ppg2 = ppg2;
    }

    public void setAccx(float[] accx) {
        this.accx = accx;
    }

    public void setAccy(float[] accy) {
        this.accy = accy;
    }

    public void setAccz(float[] accz) {
        this.accz = accz;
    }

    /**
     * Takes a byte, so a caller passing an int count must cast it, which keeps only the low 8
     * bits; for example, 260 becomes 4.
     */
    public void setPpgNumChannels(byte ppgNumChannels) {
        this.ppgNumChannels = ppgNumChannels;
    }

    public void setPpgLength(byte ppgLength) {
        this.ppgLength = ppgLength;
    }

    public void setAccLength(byte accLength) {
        this.accLength = accLength;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setHrRef(float hrRef) {
        this.hrRef = hrRef;
    }

    public void setSpeedRef(float speedRef) {
        this.speedRef = speedRef;
    }

    public void setStepCountOut(float stepCountOut) {
        this.stepCountOut = stepCountOut;
    }

    public void setKcalOut(float kcalOut) {
        this.kcalOut = kcalOut;
    }

    public void setActiveTypeOut(byte activeTypeOut) {
        this.activeTypeOut = activeTypeOut;
    }

    public void setSleepStageOut(byte sleepStageOut) {
        this.sleepStageOut = sleepStageOut;
    }

    public void setSleepStageStatusOut(byte sleepStageStatusOut) {
        this.sleepStageStatusOut = sleepStageStatusOut;
    }

    public void setSleepStagePpgOnOffOut(byte sleepStagePpgOnOffOut) {
        this.sleepStagePpgOnOffOut = sleepStagePpgOnOffOut;
    }

    /**
     * Stored as an int, so values up to 2147483647 fit. No conversion to milliseconds or to long
     * happens here.
     */
    public void setSleepPeriodStartTSOut(int sleepPeriodStartTSOut) {
        this.sleepPeriodStartTSOut = sleepPeriodStartTSOut;
    }

    public void setSleepPeriodEndTSOut(int sleepPeriodEndTSOut) {
        this.sleepPeriodEndTSOut = sleepPeriodEndTSOut;
    }

    public void setSleepPeriodNumMinutesOut(int sleepPeriodNumMinutesOut) {
        this.sleepPeriodNumMinutesOut = sleepPeriodNumMinutesOut;
    }

    public void setSleepPeriodStatusOut(byte sleepPeriodStatusOut) {
        this.sleepPeriodStatusOut = sleepPeriodStatusOut;
    }

    public void setWearing(byte wearing) {
        this.wearing = wearing;
    }

    public void setAccMotion(byte accMotion) {
        this.accMotion = accMotion;
    }
}
