/*
 * Describes one recording segment: the session start, the start and end frames, a file path, and
 * whether it came from an online stream or an offline download. The no-argument constructor leaves
 * the longs at 0 and filePath and source as null, to be filled by setters. The five-argument
 * constructor sets everything at once.
 */
package com.caltenex.ble.conn.bean;

/**
 * 录音分段
 */
public class CRPRecordingSegmentInfo {

    /**
     * 分段来源
     */
    public enum SegmentSource {
        ONLINE_STREAM,
        OFFLINE_DOWNLOAD
    }

    /**
     * These fields are not final, so setters can change a segment after it has been built.
     */
    private long sessionStart;
    private long startFrame;
    /**
     * No check keeps endFrame at or above startFrame.
     */
    private long endFrame;
    private String filePath;
    private SegmentSource source;

    /**
     * This constructor leaves source null, so a switch on getSource needs a null check first;
     * switching on a null enum throws a NullPointerException.
     */
    public CRPRecordingSegmentInfo() {
    }

    public CRPRecordingSegmentInfo(long sessionStart, long startFrame, long endFrame, String filePath, SegmentSource source) {
        this.sessionStart = sessionStart;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.filePath = filePath;
        this.source = source;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public long getStartFrame() {
        return startFrame;
    }

    public long getEndFrame() {
        return endFrame;
    }

    public String getFilePath() {
        return filePath;
    }

    public SegmentSource getSource() {
        return source;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public void setStartFrame(long startFrame) {
        this.startFrame = startFrame;
    }

    public void setEndFrame(long endFrame) {
        this.endFrame = endFrame;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSource(SegmentSource source) {
        this.source = source;
    }
}
