/*
 * Holds the device's recording storage report: total and used space, file count, filename length,
 * and audio format settings. The constructor receives the four format settings as raw bytes and
 * turns each into its enum through the shared valueOf helper, by ordinal position.
 */
package com.caltenex.ble.conn.bean;

/**
 * 录音存储信息；各枚举的值为设备上报的字节
 */
public class CRPRecordingStorageInfo {

    /**
     * Decoded by ordinal, so the constant order must match the device bytes: 0 is PCM, 1 is ADPCM
     * and 2 is OPUS.
     */
    public enum Format {
        PCM,
        ADPCM,
        OPUS
    }

    /**
     * For example, byte 2 maps to SAMPLE_RATE_32K, while byte 4 is out of range and gives null.
     */
    public enum SampleRate {
        SAMPLE_RATE_8K,
        SAMPLE_RATE_16K,
        SAMPLE_RATE_32K,
        SAMPLE_RATE_48K
    }

    public enum Bitrate {
        BITS_8,
        BITS_16,
        BITS_24,
        BITS_32
    }

    public enum Channels {
        MONO,
        STEREO
    }

    /**
     * 单位字节
     */
    private final long totalSpace;
    /**
     * No check keeps usedSpace at or below totalSpace, so free space computed as their difference
     * can go negative.
     */
    private final long usedSpace;
    private final int fileCount;
    private final Format format;
    private final SampleRate sampleRate;
    private final Bitrate bitrate;
    private final Channels channels;
    private final int filenameLength;

    public CRPRecordingStorageInfo(long totalSpace, long usedSpace, int fileCount, byte format, byte sampleRate,
                                   byte bitrate, byte channels, int filenameLength) {
        this.totalSpace = totalSpace;
        this.usedSpace = usedSpace;
        this.fileCount = fileCount;
        // Because of this decoding, each enum getter can return null for an unrecognized byte.
        this.format = valueOf(Format.values(), format);
        this.sampleRate = valueOf(SampleRate.values(), sampleRate);
        this.bitrate = valueOf(Bitrate.values(), bitrate);
        this.channels = valueOf(Channels.values(), channels);
        this.filenameLength = filenameLength;
    }

    /**
     * 未知的值为 null
     */
    private static <T> T valueOf(T[] values, byte value) {
        // A byte of -1 fails the lower bound and gives null rather than an
        // ArrayIndexOutOfBoundsException. With four SampleRate constants, 3 maps to
        // SAMPLE_RATE_48K and 4 to null.
        return 0 <= value && value < values.length ? values[value] : null;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public int getFileCount() {
        return fileCount;
    }

    public Format getFormat() {
        return format;
    }

    public SampleRate getSampleRate() {
        return sampleRate;
    }

    public Bitrate getBitrate() {
        return bitrate;
    }

    public Channels getChannels() {
        return channels;
    }

    public int getFilenameLength() {
        return filenameLength;
    }
}
