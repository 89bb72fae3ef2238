/*
 * Builds display feature frames. Queries use first frame value 0x2 and writes use 0x1, each paired
 * with its own second value; for example, writing brightness uses 0x25 and reading it uses 0x2a.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPDisplayFeature;

import java.util.List;

public class DisplayFeatureCommand {

    private DisplayFeatureCommand() {
    }


    public static byte[] buildDisplayFeatureQueryCmd() {
        byte reserved = 0x2c;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildSupportDisplayFeatureQueryCmd() {
        byte reserved = 0x2b;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    /**
     * The byte is sent as given, with no range check.
     */
    public static byte[] buildAutoLockCmd(byte autoLock) {
        byte reserved = 0x24;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{autoLock});
    }

    public static byte[] buildBrightnessCmd(byte brightness) {
        byte reserved = 0x25;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{brightness});
    }

    public static byte[] buildAutoLockQueryCmd() {
        byte reserved = 0x29;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildBrightnessQueryCmd() {
        byte reserved = 0x2a;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildDisplayFeatures(List<CRPDisplayFeature> displayFeatureList) {
        // The payload is a count byte followed by one value byte per feature: three features give
        // four bytes, and an empty list gives the single byte 0. A count above 255 wraps when cast
        // to byte, though every value is still written.
        byte[] commandData = new byte[displayFeatureList.size() + 1];
        commandData[0x0] = (byte) displayFeatureList.size();
        for (int index = 0x0; index < displayFeatureList.size(); index++) {
            commandData[index + 0x1] = displayFeatureList.get(index).getValue();
        }
        byte reserved = 0x26;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, commandData);
    }
}
