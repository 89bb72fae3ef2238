/*
 * Rebuilds one GoMore test record from a series of packets that share a 5-byte prefix, choosing
 * the handler by the type byte at offset 4. A time header starts a new record held in
 * currentTestInfo, channel packets fill its PPG and accelerometer float arrays, and a summary
 * packet completes the record, returns it and clears the state. The header must come first:
 * channel or summary packets with no pending record are dropped, and a new header throws away any
 * partial record. The pending record is instance state used by every parse method, and reset drops
 * it.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPGomoreTestInfo;
import com.caltenex.ble.util.ByteUtils;

/**
 * GoMore 变长测试数据包解析.
 * 数据包通过 payload[4] 字节区分：
 * - 0x00: 时间 header（攒住，等下一包）
 * - 0x01/0x02/0x03/0x04/0x05: PPG1/PPG2/ACCX/ACCY/ACCZ 数据
 * - 0x06: summary（触发完整数据输出）
 */
public final class GomoreTestParser {

    private static final int INT_BYTE_LENGTH = 4;
    private static final int FLOAT_BYTE_LENGTH = 4;

    /** 时间 header 包最小长度 */
    private static final int MIN_TIME_PACKET_LENGTH = 11;

    /** summary包最小长度: 5字节header + 40字节固定字段 */
    private static final int MIN_SUMMARY_LENGTH = 45;

    /** payload_type 字节的偏移量 */
    private static final int TYPE_OFFSET = 4;

    /** 数据起始偏移量（紧跟 payload_type 之后） */
    private static final int PAYLOAD_OFFSET = 5;

    private enum SensorChannel {
        PPG1, PPG2, ACC_X, ACC_Y, ACC_Z
    }

    /**
     * Record being built between a time header and its summary; null when no header has been
     * accepted yet, or after a summary was returned.
     */
    private CRPGomoreTestInfo currentTestInfo;

    public GomoreTestParser() {
    }

    /**
     * 将 4 个字节按位转换成 float 值
     */
    private static float bytesToFloat(byte[] bytes) {
        // 先将 4 字节转换为 int 位模式
        int bits = ByteUtils.fourBytes2Signedlong(bytes);
        // Reinterprets the 4-byte integer bit pattern as an IEEE 754 float rather than converting
        // its numeric value, so the byte order is whatever ByteUtils.fourBytes2Signedlong uses.
        return Float.intBitsToFloat(bits);
    }

    /**
     * 解析数据包，根据payload_type分发.
     * @param value 包含5字节头在内的一包数据.
     * @return 仅在 type=0x06（summary 包）时返回 CRPGomoreTestInfo，其余类型累积数据后返回 null
     */
    public CRPGomoreTestInfo parse(byte[] value) {
        // A packet must reach past offset 4 to carry a type byte; shorter packets are ignored and
        // leave the pending record as it is.
        if (value == null || value.length <= TYPE_OFFSET) {
            return null;
        }

        int payloadType = ByteUtils.byte2int(value[TYPE_OFFSET]);

        switch (payloadType) {
            case 0: // 时间header
                parseTimeHeader(value);
                return null;
            case 1: // 传感数据 PPG1
                parseSensorData(value, SensorChannel.PPG1);
                return null;
            case 2: // 传感数据 PPG2
                parseSensorData(value, SensorChannel.PPG2);
                return null;
            case 3: // 传感数据 ACCX
                parseSensorData(value, SensorChannel.ACC_X);
                return null;
            case 4: // 传感数据 ACCY
                parseSensorData(value, SensorChannel.ACC_Y);
                return null;
            case 5: // 传感数据 ACCZ
                parseSensorData(value, SensorChannel.ACC_Z);
                return null;
            case 6: // summary
                return parseSummary(value);
            default:
                // 未知类型，忽略
                return null;
        }
    }

    /**
     * 重置当前数据包.
     */
    public void reset() {
        // Drops any partially built record, so channel and summary packets are ignored until a new
        // header arrives.
        currentTestInfo = null;
    }

    // ==================== 私有解析方法 ====================

    /**
     * 解析时间 header (type=0).
     * 偏移量: value[4]=0x00, value[5..8]=time, value[9..10]=timezone
     */
    private void parseTimeHeader(byte[] value) {
        // Cleared before the length check, so even a truncated header discards the previous
        // partial record.
        currentTestInfo = null;

        // 11 bytes = 5 prefix bytes + 4 time bytes + 2 timezone bytes, ending at index 10.
        if (value.length < MIN_TIME_PACKET_LENGTH) {
            return;
        }

        CRPGomoreTestInfo info = new CRPGomoreTestInfo();

        byte[] timeBytes = new byte[INT_BYTE_LENGTH];
        System.arraycopy(value, PAYLOAD_OFFSET, timeBytes, 0, INT_BYTE_LENGTH);
        info.setTime(ByteUtils.fourBytes2long(timeBytes));
        // The timezone comes from bytes 9 and 10, with byte 10 passed first.
        info.setTimezone(ByteUtils.twoBytes2int(value[PAYLOAD_OFFSET + 5], value[PAYLOAD_OFFSET + 4]));
        info.setRawBytes0(value.clone());
        currentTestInfo = info;
    }

    /**
     * 解析通道数据包 (type=1~5)，value[5..] 为 float 数组.
     */
    private void parseSensorData(byte[] value, SensorChannel channel) {
        // 未收到时间 header 时 currentTestInfo 为 null，直接跳过
        int payloadLen = value.length - PAYLOAD_OFFSET;

        // The float section must be non-empty and a whole number of 4-byte floats: a 17-byte
        // packet gives 12 bytes and 3 floats, while an 18-byte packet is dropped.
        if (currentTestInfo == null || payloadLen <= 0 || payloadLen % FLOAT_BYTE_LENGTH != 0) {
            return;
        }

        int floatCount = payloadLen / FLOAT_BYTE_LENGTH;
        float[] values = new float[floatCount];
        byte[] buf = new byte[FLOAT_BYTE_LENGTH];

        for (int i = 0; i < floatCount; i++) {
            System.arraycopy(value, PAYLOAD_OFFSET + i * FLOAT_BYTE_LENGTH, buf, 0, FLOAT_BYTE_LENGTH);
            values[i] = bytesToFloat(buf);
        }

        byte[] raw = value.clone();

        // Each channel has one slot, so a second packet for the same channel replaces the first
        // instead of adding to it.
        switch (channel) {
            case PPG1:
                currentTestInfo.setPpg1(values);
                currentTestInfo.setRawBytes1(raw);
                break;
            case PPG2:
                currentTestInfo.setPpg2(values);
                currentTestInfo.setRawBytes2(raw);
                break;
            case ACC_X:
                currentTestInfo.setAccx(values);
                currentTestInfo.setRawBytes3(raw);
                break;
            case ACC_Y:
                currentTestInfo.setAccy(values);
                currentTestInfo.setRawBytes4(raw);
                break;
            case ACC_Z:
                currentTestInfo.setAccz(values);
                currentTestInfo.setRawBytes5(raw);
                break;
            default:
                break;
        }
    }

    /**
     * 解析 summary 包 (type=6).
     * 偏移量: value[5..7]=ppgNumChannels/ppgLength/accLength, value[8..27]=altitude/hrRef/speedRef/stepCountOut/kcalOut,
     * value[28..31]=activeTypeOut/sleepStageOut/sleepStageStatusOut/sleepStagePpgOnOffOut,
     * value[32..39]=sleepPeriodStartTSOut/sleepPeriodEndTSOut, value[40..41]=sleepPeriodNumMinutesOut,
     * value[42]=sleepPeriodStatusOut, value[43]=wearing, value[44]=accMotion
     */
    private CRPGomoreTestInfo parseSummary(byte[] value) {
        CRPGomoreTestInfo info = currentTestInfo;
        // A summary with no pending header, or one shorter than 45 bytes, returns null; in the
        // short case the pending record is kept.
        if (info == null || value.length < MIN_SUMMARY_LENGTH) {
            return null;
        }

        byte[] floatBytes = new byte[FLOAT_BYTE_LENGTH];
        // The highest index read below is 44 (PAYLOAD_OFFSET + 39), which is why 45 bytes are
        // required.
        info.setPpgNumChannels(value[PAYLOAD_OFFSET]);
        info.setPpgLength(value[PAYLOAD_OFFSET + 1]);
        info.setAccLength(value[PAYLOAD_OFFSET + 2]);

        copyBytes(value, PAYLOAD_OFFSET + 3, floatBytes);
        info.setAltitude(bytesToFloat(floatBytes));

        copyBytes(value, PAYLOAD_OFFSET + 7, floatBytes);
        info.setHrRef(bytesToFloat(floatBytes));

        copyBytes(value, PAYLOAD_OFFSET + 11, floatBytes);
        info.setSpeedRef(bytesToFloat(floatBytes));
        copyBytes(value, PAYLOAD_OFFSET + 15, floatBytes);
        // Step count and kcal are decoded as floats, the same way as altitude and the references.
        info.setStepCountOut(bytesToFloat(floatBytes));
        copyBytes(value, PAYLOAD_OFFSET + 19, floatBytes);
        info.setKcalOut(bytesToFloat(floatBytes));
        info.setActiveTypeOut(value[PAYLOAD_OFFSET + 23]);
        info.setSleepStageOut(value[PAYLOAD_OFFSET + 24]);
        info.setSleepStageStatusOut(value[PAYLOAD_OFFSET + 25]);
        info.setSleepStagePpgOnOffOut(value[PAYLOAD_OFFSET + 26]);
        copyBytes(value, PAYLOAD_OFFSET + 27, floatBytes);
        // The float buffer is reused here, but its 4 bytes are read as an integer timestamp, not
        // as a float.
        info.setSleepPeriodStartTSOut(ByteUtils.fourBytes2long(floatBytes));
        copyBytes(value, PAYLOAD_OFFSET + 31, floatBytes);
        info.setSleepPeriodEndTSOut(ByteUtils.fourBytes2long(floatBytes));
        // Bytes 40 and 41, with byte 41 passed first.
        info.setSleepPeriodNumMinutesOut(ByteUtils.twoBytes2int(value[PAYLOAD_OFFSET + 36], value[PAYLOAD_OFFSET + 35]));
        info.setSleepPeriodStatusOut(value[PAYLOAD_OFFSET + 37]);
        info.setWearing(value[PAYLOAD_OFFSET + 38]);
        info.setAccMotion(value[PAYLOAD_OFFSET + 39]);
        info.setRawBytes6(value.clone());

        // Clearing the record hands it to the caller; a repeated summary then returns null until
        // the next header.
        this.currentTestInfo = null;
        return info;
    }

    /**
     * Fills all of target from source starting at offset; the caller's length check keeps offset +
     * 4 inside source.
     */
    private static void copyBytes(byte[] source, int offset, byte[] target) {
        System.arraycopy(source, offset, target, 0, target.length);
    }
}
