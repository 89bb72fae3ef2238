/*
 * Collects one day of voltage history that arrives as pages 0 to 7. Each page holds pairs of
 * 16-bit values, which are split into a voltage list and a secondary list. Pages are kept in two
 * static maps keyed day * 10 + page. Page 7 joins the day's stored pages in order and returns
 * them, while any other page requests the next one.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPVoltageInfo;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.VoltageHistoryCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Voltage解析.
 */
public class VoltageParser {

    /**
     * key: {@code day * 10 + index}
     */
    private static Map<Integer, List<Integer>> voltageValues = new HashMap<>();

    /**
     * Uses the same keys as voltageValues and holds the second value of each 4-byte group.
     */
    private static Map<Integer, List<Integer>> secondaryValues = new HashMap<>();

    private static final int INDEX_MULTIPLIER = 10;

    private static final byte FIRST_DAY = 0;
    private static final byte LAST_PACKET_INDEX = 7;

    private VoltageParser() {
    }

    public static CRPVoltageInfo parseVoltage(byte[] value) {
        // 146 bytes are 2 header bytes plus 36 groups of 4 bytes.
        if (ByteUtils.isEmpty(value) || value.length < 146) {
            return null;
        }

        List<Integer> voltages = new ArrayList<>();
        List<Integer> secondaryValue = new ArrayList<>();
        // Each group gives a voltage from bytes i..i+1 and a secondary value from i+2..i+3, each
        // with the later byte passed first.
        for (int i = 2; i < value.length; i += 4) {
            voltages.add(ByteUtils.twoBytes2int(value[i + 1], value[i]));
            secondaryValue.add(ByteUtils.twoBytes2int(value[i + 3], value[i + 2]));
        }

        byte day = value[0];
        byte index = value[1];
        int key = day * 10 + index;

        secondaryValues.put(key, secondaryValue);
        voltageValues.put(key, voltages);

        // Page 7 is the last page, so it assembles the day instead of requesting page 8.
        if (index == LAST_PACKET_INDEX) {
            List<Integer> dayVoltages = collectVoltages(day);
            List<Integer> daySecondaryValues = collectSecondaryValues(day);
            CRPHistoryDay historyDay = CRPHistoryDay.getInstance(day);
            return new CRPVoltageInfo(historyDay, dayVoltages, daySecondaryValues);
        } else {
            sendPageRequest(day, (byte) (index + 1));
        }

        return null;
    }

    private static List<Integer> collectSecondaryValues(byte day) {
        // Keys day*10 through day*10+7 cover pages 0..7. Missing pages are skipped, so a gap
        // shortens the list instead of failing, and entries are never removed.
        int startIndex = day * INDEX_MULTIPLIER;
        int endIndex = startIndex + 7;

        List<Integer> daySecondaryValues = new ArrayList<>();

        for (int index = startIndex; index <= endIndex; index++) {
            List<Integer> values = secondaryValues.get(index);
            if (values != null) {
                daySecondaryValues.addAll(values);
            }
        }

        return daySecondaryValues;
    }

    private static List<Integer> collectVoltages(byte day) {
        int startIndex = day * INDEX_MULTIPLIER;
        int endIndex = startIndex + 7;

        List<Integer> dayVoltages = new ArrayList<>();
        for (int index = startIndex; index <= endIndex; index++) {
            List<Integer> values = voltageValues.get(index);
            if (values != null) {
                dayVoltages.addAll(values);
            }
        }

        return dayVoltages;
    }

    private static void sendPageRequest(byte day, byte index) {
        byte[] commandBytes = VoltageHistoryCommand.buildHistoryPageCmd(day, index);
        // Sent as a plain BLE message with no paired query, unlike the page requests in the
        // temperature and training parsers.
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(commandBytes);
    }
}
