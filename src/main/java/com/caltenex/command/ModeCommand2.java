package com.caltenex.command;

public class ModeCommand2 {

    private ModeCommand2() {
    }

    public static final byte MODE_0 = 0x00;
    public static final byte MODE_1 = 0x01;
    public static final byte SUB_0 = 0x00;
    public static final byte SUB_1 = 0x01;

    public static byte[] buildModeOffCmd() {
        byte[] modeData = new byte[]{SUB_0};
        return CommandFrame.buildFrameWithPayload(0x01, 0x2a, modeData);
    }

    public static byte[] buildModeQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x06);
    }

    public static byte[] buildModeOnCmd() {
        byte[] modeData = new byte[]{SUB_1};
        return CommandFrame.buildFrameWithPayload(0x01, 0x2a, modeData);
    }

    public static byte[] buildLevelCmd(int level) {
        if (level <= 0) {
            level = 0;
        }
        byte[] modeData = new byte[]{(byte) level};
        return CommandFrame.buildFrameWithPayload(0x01, 0x06, modeData);
    }

    public static byte[] buildEmptyCmd9(boolean isEnable) {
        byte[] modeData = new byte[]{isEnable ? MODE_1 : MODE_0};
        return CommandFrame.buildFrameWithPayload(0x01, 0x09, modeData);
    }

    public static byte[] buildModeListCmd() {
        return CommandFrame.buildFrame(0x02, 0x09);
    }

    public static byte[] buildModeSetCmd(byte index, byte isSet) {
        byte[] modeData = new byte[]{index, isSet};
        return CommandFrame.buildFrameWithPayload(0x02, 0x0f, modeData);
    }
}
