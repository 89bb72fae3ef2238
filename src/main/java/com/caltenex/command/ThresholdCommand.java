/*
 * Builds four frames that share the header (6, 2) and differ only in payload. buildCalculateCmd
 * sends none, and the others send one mode byte: 8, 5 or 6.
 */
package com.caltenex.command;

public class ThresholdCommand {

    private ThresholdCommand() {
    }

    public static final byte MODE_5 = 0x5;

    public static final byte MODE_6 = 0x6;

    public static final byte MODE_7 = 0x7;

    public static final byte MODE_8 = 0x8;

    public static byte[] buildCalculateCmd() {
        return CommandFrame.buildFrameWithPayload(0x6, 0x2, new byte[]{});
    }

    public static byte[] buildQueryCmd() {
        byte reserved = 0x2;
        // 0x8 equals MODE_8. The air and wear builders below send MODE_5 and MODE_6 in the same
        // position.
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x8});
    }

    public static byte[] buildAirThresholdCmd() {
        byte reserved = 0x2;
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x5});
    }

    public static byte[] buildWearThresholdCmd() {
        byte reserved = 0x2;
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x6});
    }
}
