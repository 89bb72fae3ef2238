/*
 * Builds a switch frame (1, 22) whose one payload byte is ENABLED or DISABLED, and a query frame
 * (2, 32) with no payload.
 */
package com.caltenex.command;

public class SosCommand {

    public static final byte ENABLED = 0x01;
    public static final byte DISABLED = 0x00;

    private SosCommand() {

    }

    public static byte[] buildSwitchCmd(boolean enable) {
        return CommandFrame.buildFrameWithPayload(1, 22, new byte[]{enable ? ENABLED : DISABLED});
    }

    public static byte[] buildQueryCmd() {
        return CommandFrame.buildFrame(2, 32);

    }
}
