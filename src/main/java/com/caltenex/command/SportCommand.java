package com.caltenex.command;

public class SportCommand {

    private SportCommand() {
    }


    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_1 = 0x1;


    public static byte[] buildQueryB() {
        return CommandFrame.buildFrame(0x2, 0x19);
    }

    public static byte[] buildQueryA() {
        return CommandFrame.buildFrame(0x2, 0x2d);
    }

    public static byte[] buildSportA(boolean enable) {
        return CommandFrame.buildFrameWithPayload(0x1, 0xe, new byte[]{enable ? VALUE_1 : VALUE_0});
    }

    public static byte[] buildSportB(int type) {
        byte reserved = 0x27;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) type});
    }

    public static byte[] buildSportC(byte mode, byte sportType) {
        return CommandFrame.buildFrameWithPayload(0x2, 0x2f, new byte[]{mode, sportType});
    }
}
