/*
 * Builds three forms of the frame (1, 0x28), told apart by a mode byte: query, set and delete. Set
 * and delete follow the mode with a length byte and the bytes that ByteUtils.subBytes returns for
 * the id with limit 32 in UTF-8.
 */
package com.caltenex.command;

import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;

public class UserIdCommand {
    private UserIdCommand() {
    }

    public static final byte MODE_QUERY = 0x00;
    public static final byte MODE_SET = 0x01;
    public static final byte MODE_DELETE = (byte) 0xff;

    public static byte[] buildDeleteUserIdCmd(String userId) {
        byte[] targetDataBytes = ByteUtils.subBytes(userId, 32, StandardCharsets.UTF_8);
        // If the id yields no bytes, no frame is built and null is returned, so callers must check
        // for null before writing.
        if (ByteUtils.isEmpty(targetDataBytes)) {
            return null;
        }
        byte[] targetDataPacket = new byte[2 + targetDataBytes.length];
        targetDataPacket[0] = MODE_DELETE;
        // The length byte tells the receiver where the id ends. For a 5-byte id the payload is
        // [0xff, 5, b0 to b4], 7 bytes in all.
        targetDataPacket[1] = (byte) targetDataBytes.length;
        System.arraycopy(targetDataBytes, 0, targetDataPacket, 2, targetDataBytes.length);
        return CommandFrame.buildFrameWithPayload(0x01, 0x28, targetDataPacket);
    }

    public static byte[] buildQueryBoundCmd() {
        byte[] targetDataPacket = new byte[1];
        // The query carries only the MODE_QUERY byte and no id.
        targetDataPacket[0] = MODE_QUERY;
        return CommandFrame.buildFrameWithPayload(0x01, 0x28, targetDataPacket);
    }


    public static byte[] buildCheckUserIdCmd(String userId) {
        byte[] targetDataBytes = ByteUtils.subBytes(userId, 32, StandardCharsets.UTF_8);
        if (ByteUtils.isEmpty(targetDataBytes)) {
            return null;
        }
        byte[] targetDataPacket = new byte[2 + targetDataBytes.length];
        // The layout matches delete, except that MODE_SET is the first byte.
        targetDataPacket[0] = MODE_SET;
        targetDataPacket[1] = (byte) targetDataBytes.length;
        System.arraycopy(targetDataBytes, 0, targetDataPacket, 2, targetDataBytes.length);
        return CommandFrame.buildFrameWithPayload(0x01, 0x28, targetDataPacket);
    }
}
