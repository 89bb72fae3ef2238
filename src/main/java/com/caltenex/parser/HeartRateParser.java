/*
 * Turns frames into values and records by delegating to HistoryPages: single-byte readings, 5-byte
 * history records, and paged timing data assembled per day.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.caltenex.command.HeartRateCommand;
import com.caltenex.command2.QueryCommands;

import java.util.Date;
import java.util.List;

/**
 * Keeps the timing pages of a day between calls, so one instance must receive all of them.
 */
public class HeartRateParser {

    /**
     * Next-page requests for a day and index come from buildTimingHistoryCmd and
     * queryHistoryTimingHeartRate.
     */
    private final HistoryPages timingPages = new HistoryPages(HeartRateCommand::buildTimingHistoryCmd, QueryCommands::queryHistoryTimingHeartRate);

    public int parseHeartRate(byte[] data) {
        return HistoryPages.parseFirstByte(data);
    }

    public List<CRPHistoryHeartRateInfo> parseHistoryList(byte[] data) {
        return HistoryPages.parseRecords(data,
                (localTime, deviceTime, value) -> new CRPHistoryHeartRateInfo(new Date(localTime), deviceTime, value));
    }

    public CRPHeartRateInfo parseTiming(byte[] data) {
        List<Integer> values = timingPages.addPage(data);
        // Only a finished day yields a result, stamped with local midnight of day data[0] and a
        // 5-minute interval. Earlier pages return null.
        return values == null ? null : new CRPHeartRateInfo(HistoryPages.dayStart(data[0]), values, HistoryPages.INTERVAL_MINUTES);
    }

    public int parseTimingInterval(byte[] data) {
        return HistoryPages.parseFirstByte(data);
    }
}
