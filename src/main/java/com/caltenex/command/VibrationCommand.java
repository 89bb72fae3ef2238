/*
 * Builds vibration frames in group 0x09, item 0x00, where the first payload byte chooses the
 * action. With 0 (PREFIX_OFF), the second byte carries the level to set; 1 (PREFIX_ON) alone
 * queries it.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPVibrationLevel;

public class VibrationCommand {

    private VibrationCommand() {
    }

    public static byte PREFIX_OFF = 0;
    public static byte PREFIX_ON = 1;

    public static byte[] buildVibrationLevelCmd(CRPVibrationLevel level) {
        byte value = level.getValue();
        byte[] payload = new byte[2];
        payload[0] = PREFIX_OFF;
        payload[1] = value;
        return CommandFrame.buildFrameWithPayload(0x09, 0x00, payload);
    }

    public static byte[] buildVibrationLevelQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x09, 0x00, new byte[]{PREFIX_ON});
    }
}
