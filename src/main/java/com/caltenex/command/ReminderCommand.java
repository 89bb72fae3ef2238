package com.caltenex.command;

public class ReminderCommand {
    private ReminderCommand() {
    }

    public static final byte OPTION_0 = 0x00;
    public static final byte OPTION_3 = 0x03;

    public static byte[] buildReminderQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x0c);
    }

    public static byte[] buildReminderSetCmd(byte index, byte isOpen) {
        byte[] version = new byte[]{index, isOpen};
        return CommandFrame.buildFrameWithPayload(0x07, 0x0e, version);
    }

}
