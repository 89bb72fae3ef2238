/*
 * Builds one query frame through CommandFrame from the bytes 0x2 and 0x13, with a two-byte payload
 * of day then index.
 */
package com.caltenex.command;

public class ActionDetailsCommand {

    private ActionDetailsCommand() {
    }

    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_7 = 0x7;

    public static byte[] buildQueryCmd(byte day, byte index) {
        byte reserved = 0x13;
        return CommandFrame.buildFrameWithPayload(0x2, reserved, new byte[]{day, index});
    }
}
