package com.caltenex.command;

public class SettingCommand2 {

    private SettingCommand2() {

    }

    public static byte[] getSettingSwitch(boolean is5364) {
        return CommandFrame.buildFrameWithPayload(1, 33, new byte[]{(byte) (is5364 ? 1 : 0)});
    }

    public static byte[] getSettingQuery() {
        return CommandFrame.buildFrame(2, 38);

    }
}
