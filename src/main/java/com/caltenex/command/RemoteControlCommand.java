/*
 * Static builders for remote-control and screen-resolution commands, each handing framing to
 * CommandFrame; the query commands send no payload, while the switch-style commands send one byte
 * of 1 for true and 0 for false.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPRemoteControlType;
import com.caltenex.ble.util.ByteUtils;

public class RemoteControlCommand {

    private RemoteControlCommand() {

    }

    public static byte[] getRemoteControlSwitch(boolean open) {
        return CommandFrame.buildFrameWithPayload(1, 35, new byte[]{(byte) (open ? 1 : 0)});
    }

    public static byte[] getRemoteControlQuery() {
        return CommandFrame.buildFrame(2, 40);

    }

    public static byte[] buildScreenResolutionCmd(int verticalPixels, int horizontalPixels) {
        // Five-byte payload: byte 0 is fixed at 0, bytes 1-2 carry the vertical pixel count and
        // bytes 3-4 the horizontal count, each as the two bytes int2twoBytes produces.
        byte[] data = new byte[5];

        data[0] = 0;

        byte[] verticalPixelsBytes = ByteUtils.int2twoBytes(verticalPixels);
        System.arraycopy(verticalPixelsBytes, 0, data, 1, verticalPixelsBytes.length);

        byte[] horizontalPixelsBytes = ByteUtils.int2twoBytes(horizontalPixels);
        System.arraycopy(horizontalPixelsBytes, 0, data, 3, horizontalPixelsBytes.length);

        return CommandFrame.buildFrameWithPayload(1, 17, data);
    }

    public static byte[] getRemoteControlInfo(boolean open) {
        return CommandFrame.buildFrameWithPayload(1, 15, new byte[]{(byte) (open ? 1 : 0)});
    }

    public static byte[] setRemoteControlType(CRPRemoteControlType type) {
        return CommandFrame.buildFrameWithPayload(1, 16, new byte[]{type.getValue()});
    }

    public static byte[] getRemoteControlState() {
        return CommandFrame.buildFrame(2, 26);
    }
}
