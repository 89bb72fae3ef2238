/*
 * Builds flash-log frames that share the byte 0x0c and differ by a second byte, 0x00 to 0x04. Only
 * the generate frame carries a payload, and checkCountAndMode validates it before encoding.
 */
package com.caltenex.command;

import com.caltenex.ble.util.ByteUtils;

public final class FlashLogCommand {

    public static final byte VALUE_0 = 0;
    public static final byte VALUE_1 = 1;
    public static final byte VALUE_2 = 2;
    public static final byte VALUE_3 = 3;
    public static final byte VALUE_4 = 4;

    private FlashLogCommand() {
    }

    public static byte[] buildExportStopCmd() {
        return CommandFrame.buildFrame(0x0c, 0x02);
    }

    public static byte[] buildClearCmd() {
        return CommandFrame.buildFrame(0x0c, 0x03);
    }

    public static byte[] buildStateQueryCmd() {
        return CommandFrame.buildFrame(0x0c, 0x00);
    }

    public static byte[] buildExportStartCmd() {
        return CommandFrame.buildFrame(0x0c, 0x01);
    }

    public static byte[] buildGenerateCmd(int count, int mode) {
        checkCountAndMode(count, mode);
        // The count goes out little-endian, followed by the mode. For example, count 300 and mode
        // 1 give the payload 2C 01 01.
        byte[] countBytes = ByteUtils.int2twoBytes(count);
        byte[] countAndMode = new byte[]{countBytes[0], countBytes[1], (byte) mode};
        return CommandFrame.buildFrameWithPayload(0x0c, 0x04, countAndMode);
    }

    public static void checkCountAndMode(int count, int mode) {
        // Throws rather than truncating, since a count above 65535 would not fit the two count
        // bytes. Any mode other than 0 or 1 is rejected the same way.
        if (count < 0 || count > 0xffff) {
            throw new IllegalArgumentException("count must be between 0 and 65535");
        }
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("mode must be 0 or 1");
        }
    }
}
