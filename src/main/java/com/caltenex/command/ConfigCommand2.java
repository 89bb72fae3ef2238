package com.caltenex.command;

public class ConfigCommand2 {
    private ConfigCommand2() {
    }

    public static final byte OPTION_3 = 0x03;
    public static final byte OPTION_0 = 0x00;

    public static byte[] buildConfigQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x07);
    }

    public static byte[] buildConfigLevelCmd(int level) {
        if (level < 0) {
            level = 0;
        }
        byte[] version = new byte[]{(byte) level};
        return CommandFrame.buildFrameWithPayload(0x01, 0x07, version);
    }

    public static byte[] buildConfigSetCmd(byte index, byte isSet) {
        byte[] version = new byte[]{index, isSet};
        return CommandFrame.buildFrameWithPayload(0x02, 0x10, version);
    }

    public static byte[] buildConfigSwitchCmd(boolean isOpen) {
        byte[] version = new byte[]{(byte) (isOpen ? 1 : OPTION_0)};
        return CommandFrame.buildFrameWithPayload(0x01, 0x0a, version);
    }

    public static byte[] buildConfigListCmd() {
        return CommandFrame.buildFrame(0x02, 0x0a);
    }

}
