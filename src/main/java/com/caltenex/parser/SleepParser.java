package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPSleepChronotypeInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.TimeCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Sleep records are 15 bytes: [id (or day), start secs u32, end secs u32, deep min u16, light min
 * u16, awake min u16], little-endian device time. 2/0x0E and 7/0x06 carry one record, 7/0x04 a
 * count and that many records, 7/0x05 an id and one stage byte per minute, 7/0x07 the chronotype.
 */
public class SleepParser {

    private static final int RECORD_LENGTH = 15;

    private SleepParser() {
    }

    public static CRPSleepInfo parseSleepInfo(byte[] data) {
        if (data == null || data.length < RECORD_LENGTH) {
            return null;
        }
        return readRecord(data, 0);
    }

    public static List<CRPSleepInfo> parseSleepList(byte[] data) {
        List<CRPSleepInfo> list = new ArrayList<>();
        if (ByteUtils.isEmpty(data)) {
            return list;
        }
        int count = ByteUtils.byte2int(data[0]);
        for (int i = 0; i < count && 1 + (i + 1) * RECORD_LENGTH <= data.length; i++) {
            list.add(readRecord(data, 1 + i * RECORD_LENGTH));
        }
        return list;
    }

    public static CRPSleepDetailsInfo parseSleepDetails(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return null;
        }
        List<Integer> stages = new ArrayList<>();
        for (int i = 1; i < data.length; i++) {
            stages.add(ByteUtils.byte2int(data[i]));
        }
        return new CRPSleepDetailsInfo(ByteUtils.byte2int(data[0]), stages);
    }

    public static CRPSleepChronotypeInfo parseSleepChronotype(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return null;
        }
        return new CRPSleepChronotypeInfo(ByteUtils.byte2int(data[0]));
    }

    private static CRPSleepInfo readRecord(byte[] data, int offset) {
        return new CRPSleepInfo(ByteUtils.byte2int(data[offset]),
                readTime(data, offset + 1), readTime(data, offset + 5),
                ByteUtils.twoBytes2int(data[offset + 10], data[offset + 9]),
                ByteUtils.twoBytes2int(data[offset + 12], data[offset + 11]),
                ByteUtils.twoBytes2int(data[offset + 14], data[offset + 13]));
    }

    private static long readTime(byte[] data, int offset) {
        return TimeCommand.toLocalTimeMillis((ByteUtils.fourBytes2long(data, offset) & 0xFFFFFFFFL) * 1000L);
    }
}
