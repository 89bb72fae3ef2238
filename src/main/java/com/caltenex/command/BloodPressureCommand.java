/*
 * Builds the single blood pressure frame, whose one-byte payload is 1 when enabled and 0
 * otherwise.
 */
package com.caltenex.command;

public class BloodPressureCommand {

    private BloodPressureCommand() {
    }

    public static byte[] buildMeasureCmd(boolean enabled) {
        int reserved = 0x19;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) (enabled ? 1 : 0)});
    }
}
