package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPHistoryDay;

public class HistoryCommand {
    private HistoryCommand() {
    }

    public static byte[] buildHistoryCmd(CRPHistoryDay day) {
        return buildHistoryRangeCmd(day.getValue(), (byte) 0x00);
    }

    public static byte[] buildHistoryRangeCmd(byte start, byte end) {
        byte[] history = new byte[]{
                start,
                end
        };
        return CommandFrame.buildFrameWithPayload(0x02, 0x1b, history);
    }
}
