package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.command.SportCommand;
import com.caltenex.command2.QueryCommands;

import java.util.Date;
import java.util.List;

/**
 * Keeps the timing pages of a day between calls, so one instance must receive all of them.
 */
public class StressParser {

    private final HistoryPages timingPages = new HistoryPages();

    public List<CRPHistoryStressInfo> parseHistoryList(byte[] data) {
        return HistoryPages.parseRecords(data,
                (localTime, deviceTime, value) -> new CRPHistoryStressInfo(new Date(localTime), deviceTime, value));
    }

    public CRPTimingStressInfo parseTiming(byte[] data) {
        List<Integer> values = timingPages.addPage(data);
        if (values == null) {
            requestNextPage(data);
            return null;
        }
        return new CRPTimingStressInfo(CRPHistoryDay.getInstance(data[0]), values);
    }

    private void requestNextPage(byte[] data) {
        if (data == null || data.length < 2 || data[1] >= HistoryPages.LAST_INDEX) {
            return;
        }
        byte day = data[0];
        byte nextIndex = (byte) (data[1] + 1);
        BleWriteCharacteristicProxy.getInstance().insertResponseCommandMessage(
                SportCommand.buildSportC(day, nextIndex),
                QueryCommands.queryHistoryTimingStress(day, nextIndex));
    }
}
