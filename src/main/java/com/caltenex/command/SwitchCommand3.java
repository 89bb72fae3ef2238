package com.caltenex.command;

public class SwitchCommand3 {

    public static final byte ENABLED = 0x01;
    public static final byte DISABLED = 0x00;

    private SwitchCommand3() {

    }

    public static byte[] getSwitchStatus(boolean is5364) {
        return CommandFrame.buildFrameWithPayload(1, 22, new byte[]{is5364 ? ENABLED : DISABLED});
    }

    public static byte[] getSwitchQuery() {
        return CommandFrame.buildFrame(2, 32);

    }
}
