/*
 * Builds request frames through CommandFrame and keeps no state. Most are queries with no payload.
 * The history, info and details requests each carry a single byte.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPHistoryDay;

public class SleepCommand {

    private SleepCommand() {

    }

    /**
     * The lone payload byte is historyDay.getValue(), so a null historyDay throws
     * NullPointerException here.
     */
    public static byte[] buildHistoryCmd(CRPHistoryDay historyDay) {
        return CommandFrame.buildFrameWithPayload(2, 14, new byte[]{historyDay.getValue()});
    }

    public static byte[] buildChronotypeQueryCmd() {
        return CommandFrame.buildFrame(7, 7);
    }

    public static byte[] buildSleepStateQueryCmd() {
        return CommandFrame.buildFrame(7, 10);
    }

    public static byte[] buildSleepEndCmd() {
        return CommandFrame.buildFrame(7, 11);
    }

    /**
     * id is cast to a byte, so only its low 8 bits are sent: 300 goes out as 44. The same holds in
     * buildSleepDetailsQueryCmd.
     */
    public static byte[] buildSleepInfoQueryCmd(int id) {
        return CommandFrame.buildFrameWithPayload(7, 6, new byte[]{(byte) id});
    }

    public static byte[] buildHistoryListQueryCmd() {
        return CommandFrame.buildFrame(7, 4);
    }

    public static byte[] buildStateQueryCmd() {
        return CommandFrame.buildFrame(2, 48);

    }

    public static byte[] buildSleepDetailsQueryCmd(int id) {
        return CommandFrame.buildFrameWithPayload(7, 5, new byte[]{(byte) id});
    }

}
