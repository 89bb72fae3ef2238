/*
 * Builds two one-byte switch frames, a state query with no payload, and a history request whose
 * payload is day then page.
 */
package com.caltenex.command;

public class TempCommand {

    private TempCommand() {
    }

    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_3 = 0x3;

    public static byte[] buildTimingSwitchCmd(boolean enabled) {
        // The ternary mixes the int 1 with a byte, so it yields an int and needs the cast. The
        // payload is 1 for true and 0 for false.
        return CommandFrame.buildFrameWithPayload(0x1, 0xd, new byte[]{(byte) (enabled ? 1 : VALUE_0)});
    }

    public static byte[] buildMeasureCmd(boolean on) {
        return CommandFrame.buildFrameWithPayload(0x1, 0x20, new byte[]{(byte) (on ? 1 : VALUE_0)});
    }

    public static byte[] buildTimingStateQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0x15);
    }

    public static byte[] buildHistoryCmd(byte day, byte page) {
        return CommandFrame.buildFrameWithPayload(0x2, 0x16, new byte[]{day, page});
    }
}
