package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPDisplayFeature;

import java.util.List;

public class DisplayFeatureCommand {

    private DisplayFeatureCommand() {
    }


    public static byte[] buildDisplayFeatureC() {
        byte reserved = 0x2c;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildDisplayFeatureD() {
        byte reserved = 0x2b;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildDisplayFeatureA(byte feature) {
        byte reserved = 0x24;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{feature});
    }

    public static byte[] buildDisplayFeatureB(byte feature) {
        byte reserved = 0x25;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{feature});
    }

    public static byte[] buildDisplayFeatureQuery() {
        byte reserved = 0x29;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildDisplayFeatureQueryB() {
        byte reserved = 0x2a;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildDisplayFeatures(List<CRPDisplayFeature> displayFeatureList) {
        byte[] commandData = new byte[displayFeatureList.size() + 1];
        commandData[0x0] = (byte) displayFeatureList.size();
        for (int index = 0x0; index < displayFeatureList.size(); index++) {
            commandData[index + 0x1] = displayFeatureList.get(index).getValue();
        }
        byte reserved = 0x26;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, commandData);
    }
}
