/*
 * Builds every PIN-related frame from the same bytes 0x01 and 0x29 and tells them apart by the
 * first payload byte: 1 to set, 0xff to delete, 0 to query and 2 to clear device data.
 */
package com.caltenex.command;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class PinCodeCommand {
    private PinCodeCommand() {
    }

    public static final byte TYPE_0 = 0x00;
    public static final byte TYPE_1 = 0x01;
    public static final byte TYPE_MINUS_1 = (byte) 0xff;
    public static final byte TYPE_2 = 0x02;

    public static byte[] buildSetPinCodeCmd(String pinCode) {
        // A null or empty PIN returns null rather than a frame.
        if (TextUtils.isEmpty(pinCode)) {
            return null;
        }

        byte[] recordDataBytes = pinCode.getBytes(StandardCharsets.UTF_8);
        byte[] recordData = new byte[2 + recordDataBytes.length];
        recordData[0] = TYPE_1;
        // The length byte holds the UTF-8 byte count, not the character count. For example, "1234"
        // gives the payload 01 04 31 32 33 34. The cast keeps only the low 8 bits of that count.
        recordData[1] = (byte) recordDataBytes.length;
        System.arraycopy(recordDataBytes, 0, recordData, 2, recordDataBytes.length);

        return CommandFrame.buildFrameWithPayload(0x01, 0x29, recordData);
    }

    public static byte[] buildDeletePinCodeCmd() {
        byte[] recordDataBytes = new byte[1];
        recordDataBytes[0] = TYPE_MINUS_1;

        return CommandFrame.buildFrameWithPayload(0x01, 0x29, recordDataBytes);
    }

    public static byte[] buildQueryPinCodeCmd() {
        byte[] recordDataBytes = new byte[1];
        recordDataBytes[0] = TYPE_0;

        return CommandFrame.buildFrameWithPayload(0x01, 0x29, recordDataBytes);
    }

    public static byte[] buildClearDeviceDataCmd() {
        byte[] recordDataBytes = new byte[1];
        recordDataBytes[0] = TYPE_2;

        return CommandFrame.buildFrameWithPayload(0x01, 0x29, recordDataBytes);
    }
}
