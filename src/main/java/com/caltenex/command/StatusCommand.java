/*
 * Builds status frames. The set command sends group 0x01, item 0x12 with the given byte as its one
 * payload byte. The query sends group 0x02, item 0x1d with no payload.
 */
package com.caltenex.command;

public class StatusCommand {
    private StatusCommand() {
    }

    public static final byte STATE_ON = 0x01;
    public static final byte STATE_OFF = 0x00;

    public static byte[] buildStatusSetCmd(byte isOn) {
        byte[] status = new byte[]{
                isOn
        };
        return CommandFrame.buildFrameWithPayload(0x01, 0x12, status);
    }

    public static byte[] buildStatusQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x1d);
    }

}
