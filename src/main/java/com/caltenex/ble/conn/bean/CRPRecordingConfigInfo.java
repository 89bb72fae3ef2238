/*
 * Holds a recording setting: an on/off flag and a maximum duration in minutes.
 */
package com.caltenex.ble.conn.bean;

/**
 * 录音设置
 */
public class CRPRecordingConfigInfo {

    private final boolean enable;
    /**
     * 最长录音时长，单位分钟
     */
    private final int maxDuration;

    /**
     * The constructor keeps maxDuration even when enable is false; nothing here clears or checks
     * it.
     */
    public CRPRecordingConfigInfo(boolean enable, int maxDuration) {
        this.enable = enable;
        this.maxDuration = maxDuration;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getMaxDuration() {
        return maxDuration;
    }
}
