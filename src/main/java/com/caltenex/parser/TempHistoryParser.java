/*
 * Collects one day of body-temperature history that arrives as pages 0 to 3. After storing each
 * page it requests the next one over BLE. Pages are buffered in pendingPages, keyed by day and
 * page. Page 3 triggers assembly of the day's four pages, in order, into one list, and for today
 * the samples not yet reached are blanked.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.TempCommand;
import com.caltenex.command2.QueryCommands;
import com.caltenex.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史体温解析.
 */
public class TempHistoryParser {

    private static final int SAMPLES_PER_BLOCK = 5;

    private static final float MIN_TEMP = 28.0f;
    private static final float MAX_TEMP = 50.0f;

    private static final int SCALE = 10;

    /**
     * 暂存多包.
     * key: {@code day * SCALE + index}，如：第 0 天第一包为 0，第 1 天第三包为 {@code 1 * 10 + 2}
     * value: 每包温度列表
     */
    private final Map<Integer, List<Float>> pendingPages = new HashMap<>();

    /**
     * 请求下一包历史体温.
     */
    private void sendPageRequest(byte day, byte page) {
        byte[] commands = TempCommand.buildHistoryCmd(day, page);

        BleWriteCharacteristicProxy.getInstance().insertResponseCommandMessage(commands, QueryCommands.queryHistoryTemp(day, page));
    }

    public CRPHistoryTempInfo parse(byte[] value) {
        // Byte 0 is the day, byte 1 the page; temperatures start at byte 2.
        if (value.length < 2) {
            return null;
        }

        byte day = value[0];
        byte page = value[1];
        BleLog.d("index: " + page);

        List<Float> temps = parseTemps(value, 2);

        pendingPages.put(toIndex(day, page), temps);

        // Page 3 is the last page, so its arrival assembles the day instead of requesting page 4.
        if (3 == page) {
            return buildDayInfo(day);
        }

        sendPageRequest(day, (byte) (page + 1));
        return null;
    }

    private List<Float> parseTemps(byte[] value, int startIndex) {
        if (value == null || value.length < startIndex) {
            return null;
        }

        List<Float> temps = new ArrayList<>();

        // Reads two-byte pairs and drops a trailing odd byte: a 7-byte packet yields readings from
        // bytes 2..3 and 4..5 only.
        for (int i = startIndex; i < value.length - 1; i += 2) {
            temps.add(decodeTemp(value[i + 1], value[i]));
        }
        return temps;
    }

    public float decodeTemp(byte highByte, byte lowByte) {
        int temp16 = ByteUtils.twoBytes2int(highByte, lowByte);
        // Raw values are tenths of a degree: 365 gives 36.5, while 200 gives 20.0, which is
        // outside 28..50 inclusive and becomes 0.
        float temp = temp16 / 10.0f;

        if (temp >= MIN_TEMP && temp <= MAX_TEMP) {
            return temp;
        }

        return 0;
    }

    private CRPHistoryTempInfo buildDayInfo(byte day) {
        int startIndex = toIndex(day, 0);
        int endIndex = toIndex(day, 3);

        BleLog.d("startIndex: " + startIndex + ", endIndex; " + endIndex);

        List<Float> values = new ArrayList<>();
        for (int index = startIndex; index <= endIndex; index++) {
            // Entries are removed as they are read. If any of pages 0..3 is missing the day yields
            // null, and pages already removed are not put back.
            List<Float> floats = pendingPages.remove(index);
            if (floats == null) {
                return null;
            }
            values.addAll(floats);
        }

        // 如果当前时间小于返回数据中的时间点则不需要返回未发生的数值
        if (day == CRPHistoryDay.TODAY.getValue()) {
            int timeOfDay = TimeUtils.getTimeOfDay();
            // Samples at or after index timeOfDay / 5 are set to null; e.g. a time of day of 600
            // blanks index 120 onwards.
            int currentPage = timeOfDay / SAMPLES_PER_BLOCK;
            if (currentPage < values.size()) {
                for (int index = currentPage; index < values.size(); index++) {
                    values.set(index, null);
                }
            }
        }

        return new CRPHistoryTempInfo(CRPHistoryDay.getInstance(day), values);
    }

    private int toIndex(byte day, int page) {
        // Pages stay below 10, so each day's keys form a separate block; e.g. day 1 page 2 maps to
        // 12.
        return day * SCALE + page;
    }
}
