/*
 * Builds a switch frame (1, 33) whose one payload byte is 1 for enable or 0 otherwise, and a query
 * frame (2, 38) with no payload.
 */
package com.caltenex.command;

public class ShutterCommand {

    private ShutterCommand() {

    }

    public static byte[] buildSwitchCmd(boolean enable) {
        return CommandFrame.buildFrameWithPayload(1, 33, new byte[]{(byte) (enable ? 1 : 0)});
    }

    public static byte[] buildQueryCmd() {
        return CommandFrame.buildFrame(2, 38);

    }
}
