/*
 * Builds fixed test and diagnostic query frames. No method takes input, and each returns a new
 * frame from CommandFrame.
 */
package com.caltenex.command;

public class MeasureCommand {

    private MeasureCommand() {
    }

    public static final byte TYPE_1 = 0x1;

    public static final byte TYPE_2 = 0x2;

    public static final byte TYPE_3 = 0x3;

    public static final byte TYPE_4 = 0x4;

    public static byte[] buildGomoreLogQueryCmd() {
        return CommandFrame.buildFrame(0x7, -1);
    }

    public static byte[] buildRestartCountQueryCmd() {
        return CommandFrame.buildFrame(0x3, 0xd);
    }

    public static byte[] buildSendCmdCountQueryCmd() {
        return CommandFrame.buildFrame(0x3, 0x1b);
    }

    /**
     * Shares frame values 0x6 and 0xb with buildStartTestCmd. Only the payload byte, 0x1 here and
     * 0x2 there, tells the two apart.
     */
    public static byte[] buildSupportTestListQueryCmd() {
        byte reserved = 0xb;
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x1});
    }

    /**
     * The payload byte 0x2 goes with second value 0x8.
     */
    public static byte[] buildTestNotWornDataQueryCmd() {
        byte reserved = 0x8;
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x2});
    }

    public static byte[] buildTestSleepDataQueryCmd() {
        return CommandFrame.buildFrame(0x7, 0xff);
    }

    public static byte[] buildTestWearStateQueryCmd() {
        return CommandFrame.buildFrame(0x3, 0x7);
    }

    public static byte[] buildStartTestCmd() {
        return CommandFrame.buildFrameWithPayload(0x6, 0xb, new byte[]{0x2});
    }
}
