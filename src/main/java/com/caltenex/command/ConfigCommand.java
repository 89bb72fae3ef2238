package com.caltenex.command;

public class ConfigCommand {

    private ConfigCommand() {
    }

    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_7 = 0x7;

    public static byte[] buildConfig(byte type, byte value) {
        byte reserved = 0x13;
        return CommandFrame.buildFrameWithPayload(0x2, reserved, new byte[]{type, value});
    }
}
