/*
 * Builds heart-rate frames through CommandFrame. Most queries use first byte 0x02 and settings use
 * 0x01. The exception is the real-time state query, which shares 0x01 and 0x2a with the real-time
 * state setting and differs only by payload 0 versus 1.
 */
package com.caltenex.command;

public class HeartRateCommand {

    private HeartRateCommand() {
    }

    public static final byte MODE_0 = 0x00;
    public static final byte MODE_1 = 0x01;
    public static final byte SUB_0 = 0x00;
    public static final byte SUB_1 = 0x01;

    public static byte[] buildRealTimeStateQueryCmd() {
        byte[] modeData = new byte[]{SUB_0};
        return CommandFrame.buildFrameWithPayload(0x01, 0x2a, modeData);
    }

    public static byte[] buildTimingStateQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x06);
    }

    public static byte[] buildRealTimeStateCmd() {
        byte[] modeData = new byte[]{SUB_1};
        return CommandFrame.buildFrameWithPayload(0x01, 0x2a, modeData);
    }

    public static byte[] buildTimingIntervalCmd(int interval) {
        // Negative and zero intervals become 0. The byte cast then keeps the low 8 bits, so 260 is
        // sent as 4.
        if (interval <= 0) {
            interval = 0;
        }
        byte[] modeData = new byte[]{(byte) interval};
        return CommandFrame.buildFrameWithPayload(0x01, 0x06, modeData);
    }

    public static byte[] buildMeasureCmd(boolean isEnable) {
        byte[] modeData = new byte[]{isEnable ? MODE_1 : MODE_0};
        return CommandFrame.buildFrameWithPayload(0x01, 0x09, modeData);
    }

    public static byte[] buildHistoryQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x09);
    }

    public static byte[] buildTimingHistoryCmd(byte day, byte index) {
        // Day then index, so day 1 and index 3 give the payload 01 03.
        byte[] modeData = new byte[]{day, index};
        return CommandFrame.buildFrameWithPayload(0x02, 0x0f, modeData);
    }
}
