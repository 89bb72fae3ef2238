/*
 * Builds two frames under byte 0x07: a current-value query with no payload, and a full-day query
 * whose payload is the day byte then the index byte.
 */
package com.caltenex.command;

public class PhysicalStrengthCommand {
    private PhysicalStrengthCommand() {
    }

    public static final byte OPTION_0 = 0x00;
    public static final byte OPTION_3 = 0x03;

    public static byte[] buildCurrentQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x0c);
    }

    public static byte[] buildFullDayQueryCmd(byte day, byte index) {
        byte[] payload = new byte[]{day, index};
        return CommandFrame.buildFrameWithPayload(0x07, 0x0e, payload);
    }

}
