/*
 * Gathers test-result packets in static lists that every caller shares until reset, and reports
 * which tests are supported. parseTestResult acts on byte 0: type 3 adds pass flags and the raw
 * packet, type 4 adds only the raw packet, and type 2 with byte 1 equal to 2 returns everything
 * gathered so far.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPSupportTestInfo;
import com.caltenex.ble.conn.bean.CRPTestResultInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试结果解析.
 */
public class TestResultParser {

    private static List<Boolean> results = new ArrayList<>();
    private static List<byte[]> rawValues = new ArrayList<>();

    private TestResultParser() {
    }

    public static CRPSupportTestInfo parseSupportInfo(byte[] value, byte[] rawValue) {
        List<Boolean> supportTests = new ArrayList<>();
        if (1 < value.length) {
            for (int i = 1; i < value.length; i++) {
                // Byte 0 is skipped; a flag is true only when its byte is exactly 1.
                supportTests.add(value[i] == 1);
            }
        }

        return new CRPSupportTestInfo(supportTests, rawValue);
    }

    public static CRPTestResultInfo parseTestResult(byte[] value, byte[] rawValue) {
        switch (value[0]) {
            case 3:
                for (int i = 1; i < value.length; i++) {
                    results.add((value[i] == 1));
                }
                // fall through: 同样保存原始数据
            case 4:
                rawValues.add(rawValue);
                break;
            case 2:
                if (value[1] == 2) {
                    return new CRPTestResultInfo(results,rawValues);
                }
                break;
            default:
                break;
        }
        return null;
    }

    public static void reset() {
        // Needed before a new sequence, because parseTestResult only ever appends.
        results.clear();
        rawValues.clear();
    }
}
