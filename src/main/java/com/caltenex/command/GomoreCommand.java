/*
 * Builds frames that all use the byte 0x07, with a second byte picking a feature group. Within
 * groups 0x0F, 0x10, 0x11 and 0x12, the first payload byte picks the operation. For example, under
 * 0x12 the values 0 to 6 select switch query, switch set, monitor start, records query, record,
 * analyze and prediction query. Builders return null, instead of throwing, for an empty key or an
 * out-of-range count. Timestamps are sent as four little-endian bytes of seconds.
 */
package com.caltenex.command;

import android.text.TextUtils;

import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;

public class GomoreCommand {

    public static final byte TYPE_0 = 0;
    private static final byte TYPE_PRIVATE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    /**
     * SUB_1 gives the private value 1 a public name for the on/off payloads. SUB_0, TYPE_0, KIND_0
     * and KIND_ZERO are all 0.
     */
    public static final byte SUB_0 = TYPE_0;
    public static final byte SUB_1 = TYPE_PRIVATE_1;
    public static final byte KIND_0 = 0x00;
    public static final byte KIND_ZERO = KIND_0;
    public static final byte KIND_1 = 0x01;
    public static final byte KIND_2 = 0x02;
    public static final byte KIND_3 = 0x03;
    public static final byte KIND_4 = 0x04;
    public static final byte KIND_5 = 0x05;
    public static final byte KIND_6 = 0x06;
    /**
     * These are the bounds for the count in buildMenstrualAnalyzeCmd, which must fit one unsigned
     * byte.
     */
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 0xff;

    private GomoreCommand() {
    }

    public static byte[] buildKeyCmd(String key) {
        // A null or empty key yields null instead of a frame, so callers must check the result
        // before sending.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // The key is sent as raw UTF-8 with no length byte and no size limit.
        byte[] payload = key.getBytes(StandardCharsets.UTF_8);
        return CommandFrame.buildFrameWithPayload(0x07, 0x03, payload);
    }

    public static byte[] buildEuidQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x02);
    }

    public static byte[] buildMenstrualMonitorStartCmd(long timestamp) {
        // The payload is sub-byte 2 followed by the four timestamp bytes, five bytes in all.
        byte[] timestampBytes = toSecondsBytes(timestamp);

        byte[] payload = new byte[timestampBytes.length + 1];
        payload[0] = TYPE_2;
        System.arraycopy(timestampBytes, 0, payload, 1, timestampBytes.length);
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, payload);
    }

    public static byte[] buildVersionQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x0D);
    }

    public static byte[] buildSavedKeyQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x01);
    }

    public static byte[] buildSupportQueryCmd() {
        return CommandFrame.buildFrame(0x07, 0x00);
    }

    public static byte[] buildMenstrualPredictionSwitchQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x00});
    }

    public static byte[] buildMenstrualRecordsQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x03});
    }

    public static byte[] buildOsaInputQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{0x02});
    }

    public static byte[] buildOsaOutputQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{0x03});
    }

    public static byte[] buildOsaStateQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{0x00});
    }

    public static byte[] buildRealTimeEnergyConsumptionQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x11, new byte[]{0x00});
    }

    public static byte[] buildOsaSwitchCmd(boolean enable) {
        // The payload is SUB_1, then 1 to enable or 0 to disable. This is the same layout as
        // buildMenstrualPredictionSwitchCmd, but under group 0x0F.
        return CommandFrame.buildFrameWithPayload(0x07, 0x0F, new byte[]{SUB_1, enable ? KIND_1 : KIND_0});
    }

    public static byte[] buildMenstrualRecordCmd(long timestamp) {
        byte[] timestampBytes = toSecondsBytes(timestamp);

        byte[] payload = new byte[timestampBytes.length + 1];
        // Same five-byte layout as the monitor start command, but with sub-byte 4.
        payload[0] = KIND_4;
        System.arraycopy(timestampBytes, 0, payload, 1, timestampBytes.length);
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, payload);
    }

    public static byte[] buildMenstrualPredictionQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x06});
    }

    public static byte[] buildCurrentRestingRespiratoryRateQueryCmd() {
        return CommandFrame.buildFrameWithPayload(0x07, 0x10, new byte[]{0x00});
    }

    public static byte[] buildHistoryRestingRespiratoryRateQueryCmd(CRPHistoryDay day) {
        // The payload is 0x01 followed by the day offset, so YESTERDAY gives 01 01. A null day
        // throws a NullPointerException.
        return CommandFrame.buildFrameWithPayload(0x07, 0x10, new byte[]{0x01, day.getValue()});
    }

    public static byte[] buildMenstrualPredictionSwitchCmd(boolean enable) {
        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{SUB_1, enable ? KIND_1 : KIND_0});
    }

    public static byte[] buildMenstrualAnalyzeCmd(int count) {
        // Counts outside 0 to 255 give null. Counts inside that range survive the cast, so 200
        // goes out as 0xC8.
        if (count < MIN_VALUE || count > MAX_VALUE) {
            return null;
        }

        return CommandFrame.buildFrameWithPayload(0x07, 0x12, new byte[]{0x05, (byte) count});
    }

    private static byte[] toSecondsBytes(long timestamp) {
        // 转换为秒级时间戳
        timestamp = TimeCommand.toUtc8Millis(timestamp) / 1000;
        // long2fourBytes keeps only the low 32 bits of the seconds value, least significant byte
        // first.
        return ByteUtils.long2fourBytes(timestamp);
    }
}
