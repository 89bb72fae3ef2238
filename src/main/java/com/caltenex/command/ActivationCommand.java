/*
 * Static builders for activation and find-device commands; each returns a frame from CommandFrame
 * made from two numeric codes and, for some commands, a payload.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPActivationState;
import com.caltenex.ble.util.ByteUtils;

public class ActivationCommand {

    private ActivationCommand() {

    }

    public static byte[] getActivationReset() {
        return CommandFrame.buildFrame(5, 8);
    }

    public static byte[] buildFindDeviceCmd(boolean start) {
        return CommandFrame.buildFrameWithPayload(9, 2, new byte[]{(byte) (start ? 1 : 0)});
    }

    public static byte[] getActivationQuery() {
        return CommandFrame.buildFrame(5, 7);
    }

    public static byte[] setActivation(CRPActivationState activationState, long timestamp) {
        // Payload layout: byte 0 holds the state value and bytes 1 to 8 hold the eight bytes that
        // long2eightBytes produces for the timestamp.
        byte[] data = new byte[9];

        data[0] = activationState.getValue();

        byte[] stampBytes = ByteUtils.long2eightBytes(timestamp);
        System.arraycopy(stampBytes, 0, data, 1, stampBytes.length);

        return CommandFrame.buildFrameWithPayload(5, 6, data);

    }

}
