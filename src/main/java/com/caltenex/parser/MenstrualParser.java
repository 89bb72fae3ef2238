/*
 * Decodes menstrual-cycle replies, each led by a tag byte that decides whether it is accepted: 5
 * for the analysis result, 6 for a prediction, 2 and 0 for on/off flags, and 3 for a list of cycle
 * timestamps. A reply that is too short or has the wrong tag yields null. Prediction data, whether
 * embedded in the analysis reply or sent alone, is read by parsePredictionInfo as two four-byte
 * integers followed by five start and five end timestamps. Each timestamp is converted from device
 * seconds to local milliseconds.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPGomoreMenstrualAnalyzeInfo;
import com.caltenex.ble.conn.bean.CRPGomoreMenstrualPredictionInfo;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.TimeCommand;

import java.util.ArrayList;
import java.util.List;

public class MenstrualParser {

    /**
     * Number of start and of end timestamps in a prediction; also the tag of the analysis reply,
     * and plus one the tag of the prediction reply.
     */
    private static final int VALUE_COUNT = 5;
    private static final int BYTES_PER_VALUE = 4;

    private static final int MAX_CYCLES = 10;

    private static final int ANALYZE_FLAG = 1;
    /**
     * Bytes in a prediction block: 4 + 4 + 5 × 4 + 5 × 4 = 48.
     */
    private static final int PREDICTION_LENGTH = 48;
    private static final int FLAG_ZERO = 0;
    private static final int FLAG_THREE = 3;

    private MenstrualParser() {
    }

    public static CRPGomoreMenstrualAnalyzeInfo parseMenstrualAnalyze(byte[] data) {
        if (data == null || data.length < 3) {
            return null;
        }

        if (data[0] != VALUE_COUNT) {
            return null;
        }

        int flag = ByteUtils.byte2int(data[1]);
        // Flag 0 means no analysis; byte 2 is passed on as the numeric field and no prediction is
        // attached.
        if (flag == 0) {
            return new CRPGomoreMenstrualAnalyzeInfo(
                false,
                ByteUtils.byte2int(data[2]),
                null
            );
        }

        // Flag 1 needs the tag, the flag and a full 48-byte prediction, hence 50 bytes; any other
        // flag yields null.
        if (flag == ANALYZE_FLAG && data.length >= 50) {
            CRPGomoreMenstrualPredictionInfo predictionInfo = parsePredictionInfo(data, 2);
            if (predictionInfo == null) {
                return null;
            }

            return new CRPGomoreMenstrualAnalyzeInfo(true, 0, predictionInfo);
        }

        return null;
    }

    public static Boolean parseBooleanFlag(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }

        if (data[0] != 2) {
            return null;
        }

        // Any nonzero second byte reads as true.
        return data[1] != 0;
    }

    public static CRPGomoreMenstrualPredictionInfo parsePrediction(byte[] data) {
        // The tag byte plus 48 prediction bytes.
        if (data == null || data.length < PREDICTION_LENGTH + 1) {
            return null;
        }

        if (data[FLAG_ZERO] != VALUE_COUNT + 1) {
            return null;
        }

        return parsePredictionInfo(data, 1);
    }

    public static Boolean parseSwitchFlag(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }

        if (data[FLAG_ZERO] != 0) {
            return null;
        }

        return data[1] != 0;
    }

    public static List<Long> parseTimestamps(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }

        if (data[FLAG_ZERO] != FLAG_THREE) {
            return null;
        }

        // The count is capped at MAX_CYCLES before the length check, so a count byte of 12 reads
        // 10 timestamps and needs 2 + 10 × 4 = 42 bytes.
        int count = Math.min(ByteUtils.byte2int(data[1]), MAX_CYCLES);
        if (data.length < 2 + count * BYTES_PER_VALUE) {
            return null;
        }

        List<Long> timestamps = new ArrayList<>();
        int offset = 2;
        for (int i = 0; i < count; i++) {
            timestamps.add(readTimestamp(data, offset));
            offset += BYTES_PER_VALUE;
        }

        return timestamps;
    }

    private static long readTimestamp(byte[] data, int offset) {
        long timestamp = readInt(data, offset);
        // Device time is in seconds; times 1000 gives milliseconds for
        // TimeCommand.toLocalTimeMillis.
        return TimeCommand.toLocalTimeMillis(timestamp * 1000);
    }

    private static int readInt(byte[] data, int offset) {
        byte[] temp = new byte[BYTES_PER_VALUE];
        System.arraycopy(data, offset, temp, 0, BYTES_PER_VALUE);
        return ByteUtils.fourBytes2long(temp);
    }

    private static CRPGomoreMenstrualPredictionInfo parsePredictionInfo(byte[] data, int offset) {
        // Checked here as well because parseMenstrualAnalyze and parsePrediction call with
        // different offsets.
        if (data.length < offset + PREDICTION_LENGTH) {
            return null;
        }

        int averageCycle = readInt(data, offset);
        int averageDuration = readInt(data, offset + 4);

        int index = offset + 8;
        List<Long> nextStarts = new ArrayList<>();
        for (int i = 0; i < VALUE_COUNT; i++) {
            nextStarts.add(readTimestamp(data, index));
            index += BYTES_PER_VALUE;
        }

        List<Long> nextEnds = new ArrayList<>();
        for (int i = 0; i < VALUE_COUNT; i++) {
            nextEnds.add(readTimestamp(data, index));
            index += BYTES_PER_VALUE;
        }

        return new CRPGomoreMenstrualPredictionInfo(
            averageCycle,
            averageDuration,
            nextStarts,
            nextEnds
        );
    }
}
