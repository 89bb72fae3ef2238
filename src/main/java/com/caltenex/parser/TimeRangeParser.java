/*
 * Reads two 32-bit integers from bytes 2..5 and 6..9 through ByteUtils.fourBytes2IntOfBig,
 * skipping bytes 0..1.
 */
package com.caltenex.parser;

import com.caltenex.ble.util.ByteUtils;

public class TimeRangeParser {

    /**
     * @return [字节 2~5 的大端 int, 字节 6~9 的大端 int]
     */
    public static int[] parseTimeRange(byte[] bytes) {
        // Fewer than 10 bytes cannot hold both fields, so null is returned.
        if (ByteUtils.isEmpty(bytes) || bytes.length < 10) {
            return null;
        }

        byte[] maxTime = new byte[4];
        System.arraycopy(bytes, 2, maxTime, 0, 4);
        byte[] minTime = new byte[4];
        System.arraycopy(bytes, 6, minTime, 0, 4);

        int maxTimeMinute = ByteUtils.fourBytes2IntOfBig(maxTime);
        int minTimeMinute = ByteUtils.fourBytes2IntOfBig(minTime);

        return new int[]{maxTimeMinute, minTimeMinute};
    }

    private TimeRangeParser() {
    }
}
