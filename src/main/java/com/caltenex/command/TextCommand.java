package com.caltenex.command;

import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;

public class TextCommand {
    private TextCommand() {
    }

    public static final byte MODE_CLEAR = 0x00;
    public static final byte MODE_SET = 0x01;
    public static final byte MODE_DELETE = (byte) 0xff;

    public static byte[] buildDeleteNameCmd(String scheduleName) {
        byte[] targetDataBytes = ByteUtils.subBytes(scheduleName, 32, StandardCharsets.UTF_8);
        if (ByteUtils.isEmpty(targetDataBytes)) {
            return null;
        }
        byte[] targetDataPacket = new byte[2 + targetDataBytes.length];
        targetDataPacket[0] = MODE_DELETE;
        targetDataPacket[1] = (byte) targetDataBytes.length;
        System.arraycopy(targetDataBytes, 0, targetDataPacket, 2, targetDataBytes.length);
        return CommandFrame.buildFrameWithPayload(0x01, 0x28, targetDataPacket);
    }

    public static byte[] buildClearCmd() {
        byte[] targetDataPacket = new byte[1];
        targetDataPacket[0] = MODE_CLEAR;
        return CommandFrame.buildFrameWithPayload(0x01, 0x28, targetDataPacket);
    }


    public static byte[] buildSetNameCmd(String scheduleName) {
        byte[] targetDataBytes = ByteUtils.subBytes(scheduleName, 32, StandardCharsets.UTF_8);
        if (ByteUtils.isEmpty(targetDataBytes)) {
            return null;
        }
        byte[] targetDataPacket = new byte[2 + targetDataBytes.length];
        targetDataPacket[0] = MODE_SET;
        targetDataPacket[1] = (byte) targetDataBytes.length;
        System.arraycopy(targetDataBytes, 0, targetDataPacket, 2, targetDataBytes.length);
        return CommandFrame.buildFrameWithPayload(0x01, 0x28, targetDataPacket);
    }
}
