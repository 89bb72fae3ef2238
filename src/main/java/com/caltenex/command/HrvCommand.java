/*
 * Builds HRV frames: timing state and history queries under 0x02, and interval and measure
 * settings under 0x01, each with at most two payload bytes.
 */
package com.caltenex.command;

public class HrvCommand {
    private HrvCommand() {
    }

    public static final byte OPTION_3 = 0x03;
    public static final byte OPTION_0 = 0x00;

    public static byte[] buildTimingStateQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x07);
    }

    public static byte[] buildTimingIntervalCmd(int interval) {
        // Negatives become 0. Values above 255 keep only their low 8 bits in the cast.
        if (interval < 0) {
            interval = 0;
        }
        byte[] payload = new byte[]{(byte) interval};
        return CommandFrame.buildFrameWithPayload(0x01, 0x07, payload);
    }

    public static byte[] buildTimingHistoryCmd(byte day, byte index) {
        byte[] payload = new byte[]{day, index};
        return CommandFrame.buildFrameWithPayload(0x02, 0x10, payload);
    }

    public static byte[] buildMeasureCmd(boolean isOpen) {
        // Gives payload 1 when open and 0 when closed.
        byte[] payload = new byte[]{(byte) (isOpen ? 1 : OPTION_0)};
        return CommandFrame.buildFrameWithPayload(0x01, 0x0a, payload);
    }

    public static byte[] buildHistoryQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x0a);
    }

}
