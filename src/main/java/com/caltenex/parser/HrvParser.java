/*
 * Turns frames into history records and paged timing data through HistoryPages, plus a one-byte
 * interval reading.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.command.HrvCommand;
import com.caltenex.command2.QueryCommands;

import java.util.Date;
import java.util.List;

/**
 * Keeps the timing pages of a day between calls, so one instance must receive all of them.
 */
public class HrvParser {

    /**
     * Next-page requests for a day and index come from HrvCommand.buildTimingHistoryCmd and
     * QueryCommands.queryHistoryTimingHrv.
     */
    private final HistoryPages timingPages = new HistoryPages(HrvCommand::buildTimingHistoryCmd, QueryCommands::queryHistoryTimingHrv);

    public List<CRPHistoryHrvInfo> parseHistoryList(byte[] data) {
        return HistoryPages.parseRecords(data,
                (localTime, deviceTime, value) -> new CRPHistoryHrvInfo(new Date(localTime), deviceTime, value));
    }

    public CRPTimingHrvInfo parseTiming(byte[] data) {
        List<Integer> values = timingPages.addPage(data);
        // data[0] is mapped through CRPHistoryDay.getInstance, unlike HeartRateParser, which turns
        // it into a midnight timestamp. Unfinished days return null.
        return values == null ? null : new CRPTimingHrvInfo(CRPHistoryDay.getInstance(data[0]), values);
    }

    public int parseTimingInterval(byte[] data) {
        return HistoryPages.parseFirstByte(data);
    }
}
