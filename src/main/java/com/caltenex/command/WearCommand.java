package com.caltenex.command;

public class WearCommand {

    private WearCommand() {
    }

    public static byte[] buildWear(boolean enabled) {
        int reserved = 0x19;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) (enabled ? 1 : 0)});
    }
}
