package com.caltenex.command;

public class SwitchCommand2 {

    private SwitchCommand2() {
    }

    public static final byte FLAG_2 = 0x02;
    public static final byte FLAG_1 = 0x01;
    public static final byte FLAG_0 = 0x00;

    public static byte[] buildSwitchCmd(boolean isOpen, byte type) {
        byte[] payload = new byte[]{isOpen ? FLAG_1 : FLAG_0, type};
        return CommandFrame.buildFrameWithPayload(0x01, 0x05, payload);
    }

    public static byte[] buildSwitchQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x05);
    }
}
