package com.caltenex.command;

public class DisplayCommand {

    private DisplayCommand() {
    }

    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_1 = 0x1;

    public static byte[] buildDisplayB() {
        return CommandFrame.buildFrame(0x2, 0x25);
    }

    public static byte[] buildDisplayC() {
        return CommandFrame.buildFrame(0x2, 0x8);
    }

    public static byte[] buildDisplayA(boolean on) {
        return CommandFrame.buildFrameWithPayload(0x1, 0xb, new byte[]{on ? VALUE_1 : VALUE_0});
    }

    public static byte[] buildDisplayLevel(int level) {
        if (level <= 0) {
            level = 0;
        }
        byte reserved = 0x8;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) level});
    }

    public static byte[] buildDisplayPair(byte featureFirst, byte featureSecond) {
        return CommandFrame.buildFrameWithPayload(0x2, 0x11, new byte[]{featureFirst, featureSecond});
    }

    public static byte[] buildDisplayQuery() {
        byte reserved = 0xb;
        return CommandFrame.buildFrame(0x2, reserved);
    }
}
