/*
 * Builds a heart-rate alert setting frame, whose payload is flag 1 or 0 followed by the threshold
 * byte, and a matching query frame with no payload.
 */
package com.caltenex.command;

public class HeartRateAlertCommand {

    private HeartRateAlertCommand() {
    }

    public static final byte FLAG_2 = 0x02;
    public static final byte FLAG_1 = 0x01;
    public static final byte FLAG_0 = 0x00;

    public static byte[] buildAlertCmd(boolean isOpen, byte threshold) {
        byte[] payload = new byte[]{isOpen ? FLAG_1 : FLAG_0, threshold};
        return CommandFrame.buildFrameWithPayload(0x01, 0x05, payload);
    }

    public static byte[] buildAlertQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x05);
    }
}
