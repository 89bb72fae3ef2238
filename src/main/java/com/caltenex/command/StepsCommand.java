/*
 * Builds two history request frames, (2, 13) and (2, 18). Each sends the caller's day byte
 * unchanged as its only payload.
 */
package com.caltenex.command;

public class StepsCommand {

    private StepsCommand() {

    }


    public static byte[] buildHistoryQueryCmd(byte day) {
        return CommandFrame.buildFrameWithPayload(2, 13, new byte[]{day});
    }

    public static byte[] buildHistoryDetailsQueryCmd(byte day) {
        return CommandFrame.buildFrameWithPayload(2, 18, new byte[]{day});
    }


}
