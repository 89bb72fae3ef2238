package com.caltenex.command;

import com.caltenex.ble.conn.type.CRPHistoryDay;

public class HistoryCommand2 {

    private HistoryCommand2() {

    }

    public static byte[] getHistoryByDay(CRPHistoryDay historyDay) {
        return CommandFrame.buildFrameWithPayload(2, 14, new byte[]{historyDay.getValue()});
    }

    public static byte[] getHistorySummary() {
        return CommandFrame.buildFrame(7, 7);
    }

    public static byte[] getHistoryDetail() {
        return CommandFrame.buildFrame(7, 10);
    }

    public static byte[] getHistoryTotal() {
        return CommandFrame.buildFrame(7, 11);
    }

    public static byte[] setHistoryMode(int mode) {
        return CommandFrame.buildFrameWithPayload(7, 6, new byte[]{(byte) mode});
    }

    public static byte[] getHistoryStatus() {
        return CommandFrame.buildFrame(7, 4);
    }

    public static byte[] getHistoryConfig() {
        return CommandFrame.buildFrame(2, 48);

    }

    public static byte[] setHistoryLimit(int count) {
        return CommandFrame.buildFrameWithPayload(7, 5, new byte[]{(byte) count});
    }

}
