/*
 * Builds history request frames (2, 0x1b) with payload [day, index]. buildHistoryCmd asks for page
 * 0 of a CRPHistoryDay by delegating to buildHistoryPageCmd.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPHistoryDay;

public class VoltageHistoryCommand {
    private VoltageHistoryCommand() {
    }

    public static byte[] buildHistoryCmd(CRPHistoryDay day) {
        return buildHistoryPageCmd(day.getValue(), (byte) 0x00);
    }

    public static byte[] buildHistoryPageCmd(byte day, byte index) {
        byte[] history = new byte[]{
                day,
                index
        };
        return CommandFrame.buildFrameWithPayload(0x02, 0x1b, history);
    }
}
