/*
 * Holds the device's recording status: a state decoded from its status byte, the elapsed seconds,
 * and two long timestamps.
 */
package com.caltenex.ble.conn.bean;

/**
 * 录音状态
 */
public class CRPRecordingStateInfo {

    /**
     * 录音状态，值为设备上报的状态字节
     */
    public enum RecordingState {
        NONE,
        RECORDING,
        PAUSED;

        /**
         * 未知的值返回 null
         */
        public static RecordingState getInstance(byte value) {
            // Maps the byte by ordinal: 0 is NONE, 1 is RECORDING and 2 is PAUSED. Negative bytes
            // and values of 3 or more give null, so reordering these constants changes the
            // decoding.
            return 0 <= value && value < values().length ? values()[value] : null;
        }
    }

    /**
     * This can be null when it was built from getInstance with an unknown byte.
     */
    private final RecordingState state;
    /**
     * 已录时长，单位秒
     */
    private final int duration;
    /**
     * Both long stamps are stored as given, with no unit conversion applied here.
     */
    private final long startTimestamp;
    private final long contentStart;

    public CRPRecordingStateInfo(RecordingState state, int duration, long startTimestamp, long contentStart) {
        this.state = state;
        this.duration = duration;
        this.startTimestamp = startTimestamp;
        this.contentStart = contentStart;
    }

    public RecordingState getState() {
        return state;
    }

    public int getDuration() {
        return duration;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getContentStart() {
        return contentStart;
    }
}
