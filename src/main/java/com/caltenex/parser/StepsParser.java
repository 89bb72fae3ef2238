package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps values are [steps u32, distance u32, calories u32], little-endian: the fdd1 value as read
 * or notified, and after the day byte in frame 2/0x0D. Details (2/0x12) are the day byte followed
 * by u16 step counts.
 */
public class StepsParser {

    private static final int STEPS_LENGTH = 12;

    private StepsParser() {
    }

    public static CRPStepsInfo parseStepsInfo(byte[] data) {
        return parseCurrent(data);
    }

    public static CRPStepsInfo parseCurrent(byte[] data) {
        return readSteps(data, 0);
    }

    public static CRPStepsInfo parseHistory(byte[] data) {
        return readSteps(data, 1);
    }

    public static CRPStepsDetailsInfo parseDetails(byte[] data) {
        if (ByteUtils.isEmpty(data)) {
            return null;
        }
        List<Integer> steps = new ArrayList<>();
        for (int i = 1; i + 1 < data.length; i += 2) {
            steps.add(ByteUtils.twoBytes2int(data[i + 1], data[i]));
        }
        return new CRPStepsDetailsInfo(CRPHistoryDay.getInstance(data[0]), steps);
    }

    private static CRPStepsInfo readSteps(byte[] data, int offset) {
        if (data == null || data.length < offset + STEPS_LENGTH) {
            return null;
        }
        return new CRPStepsInfo(ByteUtils.fourBytes2long(data, offset), ByteUtils.fourBytes2long(data, offset + 4),
                ByteUtils.fourBytes2long(data, offset + 8));
    }
}
