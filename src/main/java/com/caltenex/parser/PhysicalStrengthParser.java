/*
 * Parses one frame into its day and a list of values. Unlike the paged parsers, it keeps nothing
 * between calls.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPPhysicalStrengthInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame 7/0x0E: [day, index, one u8 value each after that].
 */
public class PhysicalStrengthParser {

    private PhysicalStrengthParser() {
    }

    public static CRPPhysicalStrengthInfo parse(byte[] data) {
        // Fewer than two bytes give null, and exactly two give an empty value list.
        if (data == null || data.length < 2) {
            return null;
        }
        List<Integer> values = new ArrayList<>();
        // Each byte from index 2 on becomes one value, in arrival order.
        for (int i = 2; i < data.length; i++) {
            values.add(ByteUtils.byte2int(data[i]));
        }
        return new CRPPhysicalStrengthInfo(CRPHistoryDay.getInstance(data[0]), values);
    }
}
