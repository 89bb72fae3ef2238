/*
 * Builds frames through CommandFrame: two queries with no payload, an on/off frame carrying
 * VALUE_1 or VALUE_0, an interval frame, and a history request carrying day and index bytes in
 * that order.
 */
package com.caltenex.command;

public class StressCommand {

    private StressCommand() {
    }


    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_1 = 0x1;


    public static byte[] buildHistoryQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0x19);
    }

    public static byte[] buildTimingStateQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0x2d);
    }

    public static byte[] buildMeasureCmd(boolean enable) {
        return CommandFrame.buildFrameWithPayload(0x1, 0xe, new byte[]{enable ? VALUE_1 : VALUE_0});
    }

    /**
     * interval is cast to a byte, so values above 255 wrap: 300 is sent as 44.
     */
    public static byte[] buildTimingIntervalCmd(int interval) {
        byte reserved = 0x27;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) interval});
    }

    public static byte[] buildTimingHistoryCmd(byte day, byte index) {
        return CommandFrame.buildFrameWithPayload(0x2, 0x2f, new byte[]{day, index});
    }
}
