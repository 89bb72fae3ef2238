/*
 * Builds read-book frames. Setting the mode sends group 0x01, item 0x17 with the mode's value as
 * its one payload byte. The query sends group 0x02, item 0x22 with no payload.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPReadBookMode;

public class ReadBookCommand {
    private ReadBookCommand() {
    }

    public static byte[] buildReadBookModeCmd(CRPReadBookMode mode) {
        byte packetStyle = mode.getValue();
        return CommandFrame.buildFrameWithPayload(0x01, 0x17, new byte[]{packetStyle});
    }

    public static byte[] buildReadBookQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x22);
    }
}
