package com.caltenex.command;

import android.text.TextUtils;

import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;

public class SystemCommand {

    public static final byte TYPE_0 = 0;
    private static final byte TYPE_PRIVATE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte SUB_0 = TYPE_0;
    public static final byte SUB_1 = TYPE_PRIVATE_1;
    public static final byte KIND_0 = 0x00;
    public static final byte KIND_ZERO = KIND_0;
    public static final byte KIND_1 = 0x01;
    public static final byte KIND_2 = 0x02;
    public static final byte KIND_3 = 0x03;
    public static final byte KIND_4 = 0x04;
    public static final byte KIND_5 = 0x05;
    public static final byte KIND_6 = 0x06;
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 0xff;

    private SystemCommand() {
    }

    public static byte[] buildNameCmd(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        byte[] payload = name.getBytes(StandardCharsets.UTF_8);
        return CommandFrame.buildFrameWithPayload(0x07, 0x03, payload);
    }

    public static byte[] buildQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x02);
    }

    public static byte[] buildTimeSyncCmd(long timestamp) {
        byte[] timestampBytes = toSecondsBytes(timestamp);

        byte[] payload = new byte[timestampBytes.length + 1];
        payload[0] = TYPE_2;
        System.arraycopy(timestampBytes, 0, payload, 1, timestampBytes.length);
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, payload);
    }

    public static byte[] buildQueryFeatureCmd() {
        return CommandFrame.buildFrame(0x07, 0x0D);
    }

    public static byte[] buildEnableCmd() {
        return CommandFrame.buildFrame(0x07, 0x01);
    }

    public static byte[] buildStatusCmd() {
        return CommandFrame.buildFrame(0x07, 0x00);
    }

    public static byte[] buildOption0Cmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x00});
    }

    public static byte[] buildOption3Cmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x03});
    }

    public static byte[] buildOption2QueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{0x02});
    }

    public static byte[] buildOption3QueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{0x03});
    }

    public static byte[] buildOption0QueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{0x00});
    }

    public static byte[] buildOption0ListCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x11, new byte[]{0x00});
    }

    public static byte[] buildEmptyCmd15(boolean enable) {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{SUB_1, enable ? KIND_1 : KIND_0});
    }

    public static byte[] buildTimeOffsetCmd(long offsetInMilliseconds) {
        byte[] timestampBytes = toSecondsBytes(offsetInMilliseconds);

        byte[] payload = new byte[timestampBytes.length + 1];
        payload[0] = KIND_4;
        System.arraycopy(timestampBytes, 0, payload, 1, timestampBytes.length);
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, payload);
    }

    public static byte[] buildOption6Cmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x06});
    }

    public static byte[] buildOption16Cmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x10, new byte[]{0x00});
    }

    public static byte[] buildHistoryDayCmd(CRPHistoryDay day) {
        return CommandFrame.buildFrameWithPayload(0x07, 0x10, new byte[]{0x01, day.getValue()});
    }

    public static byte[] buildEmptyCmd18(boolean enable) {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{SUB_1, enable ? KIND_1 : KIND_0});
    }

    public static byte[] buildCountCmd(int count) {
        if (count < MIN_VALUE || count > MAX_VALUE) {
            return null;
        }

        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x05, (byte) count});
    }

    private static byte[] toSecondsBytes(long timestamp) {
        // 转换为秒级时间戳
        timestamp = TimeCommand.toUtc8Millis(timestamp) / 1000;
        return ByteUtils.long2fourBytes(timestamp);
    }
}
