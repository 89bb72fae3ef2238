/*
 * Decodes a resting respiratory rate reply in one of two fixed forms into a min and max float
 * pair. Type 0 is exactly 9 bytes with tag 0 and floats at offsets 1 and 5; type 1 is exactly 10
 * bytes with tag 1 and skips byte 1, so its floats sit at 2 and 6.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPGomoreRestingRespiratoryRateInfo;
import com.caltenex.ble.util.ByteUtils;

public final class RespiratoryRateParser {
    public static final int RATE_LENGTH_TYPE0 = 9;
    public static final int RATE_LENGTH_TYPE1 = 10;

    private RespiratoryRateParser() {
    }

    public static CRPGomoreRestingRespiratoryRateInfo parseRestingRate(byte[] data) {
        if (data == null || data.length != RATE_LENGTH_TYPE0) {
            return null;
        }

        if (data[0] != 0) {
            return null;
        }

        return readRate(data, 1);
    }

    public static CRPGomoreRestingRespiratoryRateInfo parseRestingRateExt(byte[] data) {
        if (data == null || data.length != RATE_LENGTH_TYPE1) {
            return null;
        }

        if (data[0] != 1) {
            return null;
        }

        return readRate(data, 2);
    }

    /**
     * Both forms share this reader; only the start offset differs, and the max float always
     * follows the min by four bytes.
     */
    private static CRPGomoreRestingRespiratoryRateInfo readRate(byte[] data, int offset) {
        float min = readFloat(data, offset);
        float max = readFloat(data, offset + 4);
        return new CRPGomoreRestingRespiratoryRateInfo(min, max);
    }

    private static float readFloat(byte[] data, int offset) {
        byte[] temp = new byte[4];
        System.arraycopy(data, offset, temp, 0, 4);
        return ByteUtils.fourBytes2Float(temp);
    }
}
