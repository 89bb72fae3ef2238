/*
 * Decodes blood-oxygen data from the device: static helpers read a record count, a single value
 * and a list of timestamped history readings. parseTiming collects a day's timed readings, which
 * arrive as packets with indexes 0 and 1. Payloads are kept in timingValues under a key formed
 * from day and index. Packet 0 triggers a request for packet 1, and packet 1 makes buildTiming
 * join both in order and remove them from the map.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.BloodOxygenCommand;
import com.caltenex.command.TimeCommand;
import com.caltenex.command2.QueryCommands;
import com.caltenex.time.TodayTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BloodOxygenParser {

    /**
     * Readings above this are stored as 0 by readValues.
     */
    private static final int MAX_VALUE = 100;
    /**
     * Divides the minute of day to get how many of today's readings limitToToday keeps.
     */
    private static final int TODAY_DIVISOR = 5;
    private static final int KEY_MULTIPLIER = 10;
    private Map<Integer, List<Integer>> timingValues = new HashMap<>();

    public static int parseCount(byte[] data) {
        // Null or empty data yields count 0.
        byte count = 0;
        if (data != null && data.length > 0) {
            count = data[0];
        }
        return ByteUtils.byte2int(count);
    }

    public static List<CRPHistoryBloodOxygenInfo> parseOxygenList(byte[] data) {
        // Valid data is one header byte plus five-byte records, so the length must leave remainder
        // 1 modulo 5; e.g. 11 bytes hold two records at offsets 1 and 6.
        if (ByteUtils.isEmpty(data) || (data.length % 5 != 1)) {
            return null;
        }

        List<CRPHistoryBloodOxygenInfo> oxygenList = new ArrayList<>();
        for (int i = 1; i < data.length; i += 5) {
            byte oxygen = data[i];
            byte[] bytes = new byte[4];
            System.arraycopy(data, i + 1, bytes, 0, 4);
            // The four bytes after the reading are seconds; multiplying by 1000L gives
            // milliseconds, kept raw as well as converted to local time.
            long dataTime = ByteUtils.fourBytes2long(bytes) * 1000L;

            long localTimeMillis = TimeCommand.toLocalTimeMillis(dataTime);

            oxygenList.add(new CRPHistoryBloodOxygenInfo(new Date(localTimeMillis), dataTime, oxygen));
        }

        return oxygenList;
    }

    public static int parseValue(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return 0;
        }

        // Returns the first byte as a signed value, without passing it through ByteUtils.byte2int
        // as parseCount does.
        return data[0];
    }

    public CRPTimingBloodOxygenInfo parseTiming(byte[] data) {
        if (data.length < 2) {
            return null;
        }

        byte day = data[0];
        byte index = data[1];

        BleLog.d("index: " + index);

        List<Integer> current = readValues(data, 2);

        // Keying by day and index keeps packets of different days apart; see toKey.
        int key = toKey(day, index);
        timingValues.put(key, current);

        // Index 1 is the last packet; any other index requests the next one and returns null.
        if (1 == index) {
            return buildTiming(day);
        } else {
            sendRequest(day, (byte) (index + 1));
            return null;
        }
    }

    private CRPTimingBloodOxygenInfo buildTiming(byte day) {
        int startIndex = toKey(day, 0);
        int endIndex = toKey(day, 1);
        BleLog.d("startIndex: " + startIndex + ", endIndex; " + endIndex);

        List<Integer> values = new ArrayList<>();
        // Each key is removed as it is read, so a finished day leaves nothing behind; if a packet
        // is missing the result is null, and keys read before the gap are gone too.
        for (int i = startIndex; i <= endIndex; i++) {
            List<Integer> current = timingValues.remove(i);
            if (current == null) {
                return null;
            }

            values.addAll(current);
        }

        if (day == CRPHistoryDay.TODAY.getValue()) {
            values = limitToToday(values, TODAY_DIVISOR);
        }

        return new CRPTimingBloodOxygenInfo(CRPHistoryDay.getInstance(day), values);
    }

    private List<Integer> limitToToday(List<Integer> values, int divisor) {
        // E.g. at minute 603 max is 120, so readings from position 120 on are set to 0 in a copy,
        // and the input list is left as is.
        int max = TodayTime.getMinuteOfDay() / divisor;
        if (values.size() <= max) {
            return values;
        }

        // values.size() > max
        List<Integer> todayOxygen = new ArrayList<>(values);

        for (int i = max; i < values.size(); i++) {
            todayOxygen.set(i, 0);
        }

        return todayOxygen;
    }

    private List<Integer> readValues(byte[] data, int offset) {
        if (ByteUtils.isEmpty(data)) {
            return null;
        }

        List<Integer> current = new ArrayList<>();
        for (int i = offset; i < data.length; i++) {
            int value = ByteUtils.byte2int(data[i]);
            if (value > MAX_VALUE) {
                value = 0;
            }

            current.add(value);
        }
        return current;
    }

    private void sendRequest(byte day, byte nextIndex) {
        byte[] command = BloodOxygenCommand.buildTimingHistoryCmd(day, nextIndex);
        BleWriteCharacteristicProxy writeProxy = BleWriteCharacteristicProxy.getInstance();

        writeProxy.insertResponseCommandMessage(command, QueryCommands.queryHistoryTimingBloodOxygen(day, nextIndex));
    }

    /**
     * key rule:
     * day(1) 10, packet index(0) => 10
     * day(1) 10, packet index(1) => 11
     * day(2) 20, packet index(0) => 20
     * day(2) 20, packet index(1) => 21
     */
    private int toKey(byte day, int index) {
        return day * KEY_MULTIPLIER + index;
    }

}
