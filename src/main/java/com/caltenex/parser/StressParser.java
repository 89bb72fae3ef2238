/*
 * Decodes stress frames. History records are built per call by HistoryPages.parseRecords, each
 * becoming a CRPHistoryStressInfo with its local time as a Date, while timing values collect in
 * this instance's HistoryPages until addPage hands back a full list.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.command.StressCommand;
import com.caltenex.command2.QueryCommands;

import java.util.Date;
import java.util.List;

/**
 * Keeps the timing pages of a day between calls, so one instance must receive all of them.
 */
public class StressParser {

    private final HistoryPages timingPages = new HistoryPages(StressCommand::buildTimingHistoryCmd, QueryCommands::queryHistoryTimingStress);

    public List<CRPHistoryStressInfo> parseHistoryList(byte[] data) {
        return HistoryPages.parseRecords(data,
                (localTime, deviceTime, value) -> new CRPHistoryStressInfo(new Date(localTime), deviceTime, value));
    }

    public CRPTimingStressInfo parseTiming(byte[] data) {
        List<Integer> values = timingPages.addPage(data);
        // Null from addPage means no complete list yet; otherwise the first byte of this frame
        // picks the history day.
        return values == null ? null : new CRPTimingStressInfo(CRPHistoryDay.getInstance(data[0]), values);
    }
}
