package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPGsensorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of an accelerometer frame (byte 4 = 0x5B), from byte 5 on: one id byte, then samples of
 * x, y, z as signed 16-bit little-endian values.
 */
public class GsensorParser {

    private static final int SAMPLE_LENGTH = 6;

    private GsensorParser() {
    }

    public static List<CRPGsensorInfo> parse(byte[] body) {
        List<CRPGsensorInfo> samples = new ArrayList<>();
        if (body == null) {
            return samples;
        }
        for (int i = 1; i + SAMPLE_LENGTH <= body.length; i += SAMPLE_LENGTH) {
            samples.add(new CRPGsensorInfo(readShort(body, i), readShort(body, i + 2), readShort(body, i + 4)));
        }
        return samples;
    }

    private static int readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }
}
