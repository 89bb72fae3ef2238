package com.caltenex.command;

public class ValueCommand {

    private ValueCommand() {

    }


    public static byte[] setValueFlag(byte value) {
        return CommandFrame.buildFrameWithPayload(2, 13, new byte[]{value});
    }

    public static byte[] setValueMode(byte value) {
        return CommandFrame.buildFrameWithPayload(2, 18, new byte[]{value});
    }


}
