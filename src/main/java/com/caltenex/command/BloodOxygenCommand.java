/*
 * Builds blood oxygen frames through CommandFrame. Queries carry no payload, or day and index for
 * timing history, while settings carry a single byte.
 */
package com.caltenex.command;

public class BloodOxygenCommand {

    private BloodOxygenCommand() {
    }

    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_1 = 0x1;

    public static byte[] buildSupportTypeQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0x25);
    }

    public static byte[] buildTimingStateQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0x8);
    }

    public static byte[] buildMeasureCmd(boolean on) {
        // True sends payload byte 1 and false sends 0.
        return CommandFrame.buildFrameWithPayload(0x1, 0xb, new byte[]{on ? VALUE_1 : VALUE_0});
    }

    public static byte[] buildTimingIntervalCmd(int level) {
        // Negative levels are clamped to 0. The byte cast then keeps only the low 8 bits, so 300
        // is sent as 44.
        if (level <= 0) {
            level = 0;
        }
        byte reserved = 0x8;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) level});
    }

    public static byte[] buildTimingHistoryCmd(byte day, byte index) {
        return CommandFrame.buildFrameWithPayload(0x2, 0x11, new byte[]{day, index});
    }

    public static byte[] buildHistoryQueryCmd() {
        byte reserved = 0xb;
        return CommandFrame.buildFrame(0x2, reserved);
    }
}
