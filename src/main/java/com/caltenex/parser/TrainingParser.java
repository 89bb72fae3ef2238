/*
 * Decodes fitness training packets and drives the paged download of a training's heart-rate data.
 * Most methods are stateless decoders, but storeTrainingDetail and parseHeartRateChunk share two
 * static maps keyed by the record id in byte 1. storeTrainingDetail saves the session summary,
 * empties that id's heart-rate list and acknowledges offset 0. Each chunk then adds its heart
 * rates and is acknowledged with its own offset until offset 0xFFFF arrives; at that point the
 * list is attached to the stored summary and returned. Entries stay in the maps after the transfer
 * completes.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPDailyTrainingHeartRateRangeInfo;
import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.TrainingCommand;
import com.caltenex.command.TimeCommand;
import com.caltenex.command2.QueryCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 健身数据解析.
 */
public class TrainingParser {

    /**
     * 历史记录大小，4byte(startTime) + 1byte(trainType)
     */
    private static final int HISTORY_RECORD_SIZE = 5;
    private static final int TRAINING_DETAIL_LENGTH = 30;
    private static final int INT_BYTE_LENGTH = 4;
    private static final int LAST_PACKET_OFFSET = 65535;

    private static final int DAILY_INFO_MIN_LENGTH = 21;
    private static final int DAILY_INFO_HR_LENGTH = 25;
    private static final int HEADER_LENGTH = 3;
    private static final int HEART_RATE_RANGE_LENGTH = 11;

    /**
     * Session summaries per record id, filled by storeTrainingDetail and read when the final
     * heart-rate chunk arrives.
     */
    private static final Map<Integer, CRPTrainingInfo> trainingInfos = new HashMap<>();
    /**
     * Heart rates gathered so far per record id; storeTrainingDetail clears a list, and
     * parseHeartRateChunk creates and extends it.
     */
    private static final Map<Integer, List<Integer>> heartRateLists = new HashMap<>();


    private TrainingParser() {
    }

    /**
     * @param id     数据ID
     * @param offset 偏移量
     */
    private static void sendTrainingAck(int id, int offset) {
        // The command and its paired query are both built from the same id and offset.
        byte[] command = TrainingCommand.buildTrainingOffsetCmd(id, offset);
        BleWriteCharacteristicProxy.getInstance().insertResponseCommandMessage(command, QueryCommands.queryTrainingOffset(id, offset));
    }

    /**
     * value[0]: ID/序号
     * value[1]: 偏移量
     * value[2]: 心率数，之后为各心率值
     */
    public static TrainingHeader parseHeader(byte[] value) {
        if (value == null || value.length < HEADER_LENGTH) {
            return null;
        }

        int id = ByteUtils.byte2int(value[0]);
        int offset = ByteUtils.byte2int(value[1]);
        int hrCount = ByteUtils.byte2int(value[2]);

        // The count byte promises that many heart-rate bytes after the 3-byte header; e.g. a count
        // of 4 needs at least 7 bytes, and any bytes beyond that are ignored.
        if (value.length < hrCount + HEADER_LENGTH) {
            return null;
        }
        List<Integer> heartRates = new ArrayList<>();

        for (int index = 0; index < hrCount; index++) {
            heartRates.add(ByteUtils.byte2int(value[index + HEADER_LENGTH]));
        }

        return new TrainingHeader(id, offset, hrCount, heartRates);
    }

    /**
     * [1 byte][2 bytes] x 5
     */
    public static CRPDailyTrainingHeartRateRangeInfo parseHeartRateRange(byte[] trainingValues) {
        if (trainingValues == null || trainingValues.length < HEART_RATE_RANGE_LENGTH) {
            return null;
        }

        // Each limit is a two-byte field starting at an odd index, with the later byte passed
        // first; byte 0 is read as an unsigned value.
        int warmUpLowerLimitHr = ByteUtils.twoBytes2int(trainingValues[2], trainingValues[1]);
        int fatBurnLowerLimitHr = ByteUtils.twoBytes2int(trainingValues[4], trainingValues[3]);
        int aerobicLowerLimitHr = ByteUtils.twoBytes2int(trainingValues[6], trainingValues[5]);
        int limitLowerLimitHr = ByteUtils.twoBytes2int(trainingValues[8], trainingValues[7]);
        int maxLowerLimitHr = ByteUtils.twoBytes2int(trainingValues[10], trainingValues[9]);

        return new CRPDailyTrainingHeartRateRangeInfo(
                ByteUtils.byte2int(trainingValues[0]),
                warmUpLowerLimitHr,
                fatBurnLowerLimitHr,
                aerobicLowerLimitHr,
                limitLowerLimitHr,
                maxLowerLimitHr);
    }

    public static List<Long> parseTimestamps(byte[] value) {
        if (ByteUtils.isEmpty(value)) {
            return null;
        }

        List<Long> timestamps = new ArrayList<>();
        // Each 4-byte group holds seconds, which are scaled to milliseconds before the local-time
        // conversion.
        for (int i = 0; i < value.length; i = i + INT_BYTE_LENGTH) {
            byte[] bytes = new byte[4];
            System.arraycopy(value, i, bytes, 0, bytes.length);
            long time = TimeCommand.toLocalTimeMillis(ByteUtils.fourBytes2long(bytes) * 1000L);
            timestamps.add(time);
        }

        return timestamps;
    }

    public static List<CRPHistoryTrainingInfo> parseHistoryTrainings(byte[] value) {
        // The packet is one leading byte plus 5-byte records: 11 bytes give records at 1 and 6, a
        // single byte gives an empty list, and 10 bytes are rejected.
        if (value.length % HISTORY_RECORD_SIZE != 1) {
            return null;
        }

        List<CRPHistoryTrainingInfo> trainings = new ArrayList<>();
        for (int i = 1; i < value.length; i += HISTORY_RECORD_SIZE) {
            byte[] bytes = new byte[INT_BYTE_LENGTH];
            System.arraycopy(value, i, bytes, 0, bytes.length);
            long rawStartTime = ByteUtils.fourBytes2long(bytes) * 1000L;

            long startTime = rawStartTime;
            // A zero time is passed through as 0 instead of being converted to local time.
            if (0 < startTime) {
                startTime = TimeCommand.toLocalTimeMillis(rawStartTime);
            }

            // The type byte follows the 4 time bytes, at i + 4.
            int trainingType = ByteUtils.byte2int(value[i + 1 + 3]);
            CRPHistoryTrainingInfo historyTraining = new CRPHistoryTrainingInfo(startTime, rawStartTime, trainingType);
            trainings.add(historyTraining);
        }

        return trainings;
    }

    public static List<Integer> parseSupportTrainingList(byte[] value) {
        if (ByteUtils.isEmpty(value)) {
            return null;
        }

        List<Integer> trainingTypes = new ArrayList<>();
        // Byte 0 is skipped; each following byte is one unsigned training type.
        for (int i = 1; i < value.length; i++) {
            trainingTypes.add(ByteUtils.byte2int(value[i]));
        }

        return trainingTypes;
    }

    public static void storeTrainingDetail(byte[] value) {
        // 30 bytes cover every field up to the goal value at bytes 26..29.
        if (value.length < TRAINING_DETAIL_LENGTH) {
            return;
        }
        // bytePosition walks the fixed layout, so each step below must match the width of the
        // field just read.
        int bytePosition = 2;
        byte[] bytes = new byte[INT_BYTE_LENGTH];

        System.arraycopy(value, bytePosition, bytes, 0, bytes.length);
        //运动开始时间(byte 2~5)
        long sportsRawTime = ByteUtils.fourBytes2long(bytes) * 1000L;
        long sportsStartTime = TimeCommand.toLocalTimeMillis(sportsRawTime);

        bytePosition += 4;
        System.arraycopy(value, bytePosition, bytes, 0, bytes.length);
        //运动结束时间(byte 6-9)
        long sportsEndTime = ByteUtils.fourBytes2long(bytes) * 1000L;
        sportsEndTime = TimeCommand.toLocalTimeMillis(sportsEndTime);

        bytePosition += 4;
        //有效时间(byte 10~11)
        int activeTimeOfTraining = ByteUtils.twoBytes2int(value[bytePosition + 1], value[bytePosition]);
        bytePosition += 2;
        //byte 12 未使用
        final byte reserved = value[bytePosition];
        bytePosition += 1;
        //运动类型(byte 13)
        int trainingType = ByteUtils.byte2int(value[bytePosition]);

        bytePosition += 1;
        System.arraycopy(value, bytePosition, bytes, 0, bytes.length);
        //步数(byte 14-17)
        int steps = ByteUtils.fourBytes2long(bytes);
        bytePosition += 4;
        System.arraycopy(value, bytePosition, bytes, 0, bytes.length);
        //距离(byte 18-21)
        int distance = ByteUtils.fourBytes2long(bytes);
        bytePosition += 4;
        //热量(byte 22-23)
        int calories = ByteUtils.twoBytes2int(value[bytePosition + 1], value[bytePosition]);
        bytePosition += 2;
        //目标类型(byte 24-25)
        final int type = ByteUtils.twoBytes2int(value[bytePosition + 1], value[bytePosition]);
        bytePosition += 2;
        // BYTE 26-29
        System.arraycopy(value, bytePosition, bytes, 0, bytes.length);
        final int targetValue = ByteUtils.fourBytes2long(bytes);

        CRPTrainingInfo trainingInfo = new CRPTrainingInfo();
        trainingInfo.setType(trainingType);
        trainingInfo.setRawStartTime(sportsRawTime);
        trainingInfo.setStartTime(sportsStartTime);
        trainingInfo.setEndTime(sportsEndTime);
        trainingInfo.setValidTime(activeTimeOfTraining);
        trainingInfo.setSteps(steps);
        trainingInfo.setDistance(distance);
        trainingInfo.setCalories(calories);
        trainingInfo.setGoalType(type);
        trainingInfo.setGoalValue(targetValue);

        // Byte 1 is the record id that later heart-rate chunks must carry to be matched to this
        // summary.
        trainingInfos.put(ByteUtils.byte2int(value[1]), trainingInfo);

        // An existing list is emptied so heart rates stored for this id earlier are not mixed into
        // the new transfer.
        List<Integer> list = heartRateLists.get(ByteUtils.byte2int(value[1]));
        if (null != list) {
            list.clear();
        }

        // 先处理基础数据
        sendTrainingAck(ByteUtils.byte2int(value[1]), 0);
    }

    public static CRPTrainingInfo parseHeartRateChunk(byte[] value) {
        if (value.length < 4) {
            return null;
        }

        byte[] offsetBytes = new byte[2];
        int bytePosition = 2;
        System.arraycopy(value, bytePosition, offsetBytes, 0, offsetBytes.length);
        // Bytes 2..3 hold the chunk offset, with byte 3 passed first; heart rates start at byte 4.
        int offset = ByteUtils.twoBytes2int(offsetBytes[1], offsetBytes[0]);

        BleLog.d("offset: " + offset);

        List<Integer> list = heartRateLists.get(ByteUtils.byte2int(value[1]));
        // A chunk that has no earlier list starts a new one, which is stored back below.
        if (null == list) {
            list = new ArrayList<>();
        }

        for (int i = 4; i < value.length; i++) {
            list.add(ByteUtils.byte2int(value[i]));
        }

        heartRateLists.put(ByteUtils.byte2int(value[1]), list);
        // 0xFFFF marks the last chunk: the full list is attached to the stored summary and
        // returned, and the result is null if no summary was stored for this id.
        if (offset == 0xFFFF) {
            CRPTrainingInfo tarinfo = trainingInfos.get(ByteUtils.byte2int(value[1]));
            if (null != tarinfo) {
                tarinfo.setHrList(list);
            }
            return tarinfo;
        } else {
            // Any other offset is acknowledged exactly as received, and null is returned until the
            // last chunk arrives.
            sendTrainingAck(ByteUtils.byte2int(value[1]), offset);
        }

        return null;
    }

    public static CRPTrainingState parseTrainingState(byte[] value) {
        if (ByteUtils.isEmpty(value)) {
            return null;
        }

        // Only byte 0 is used; how it maps is up to CRPTrainingState.getInstance.
        return CRPTrainingState.getInstance(value[0]);
    }

    public static CRPDailyTrainingInfo parseDailyInfo(byte[] value) {
        // 21 bytes hold the id and five 4-byte fields: type, start, end, steps and calories.
        if (value.length < DAILY_INFO_MIN_LENGTH) {
            return null;
        }

        byte[] dataBytes = new byte[INT_BYTE_LENGTH];
        int position = 0;
        //记录标识(Byte0)
        int id = ByteUtils.byte2int(value[position]);
        position += 1;
        //运动类型(Byte1-4)
        System.arraycopy(value, position, dataBytes, 0, dataBytes.length);
        int sportsType = ByteUtils.fourBytes2long(dataBytes);
        position += 4;
        //开始时间(Byte5-8)
        System.arraycopy(value, position, dataBytes, 0, dataBytes.length);
        // Raw times are seconds scaled to milliseconds, and they are kept alongside the local-time
        // values.
        long rawStartTime = ByteUtils.fourBytes2long(dataBytes) * 1000L;
        long startTime = TimeCommand.toLocalTimeMillis(rawStartTime);
        position += 4;
        //结束时间(Byte9-12)
        System.arraycopy(value, position, dataBytes, 0, dataBytes.length);
        long rawEndTime = 1000L * ByteUtils.fourBytes2long(dataBytes);
        long endTime = TimeCommand.toLocalTimeMillis(rawEndTime);
        position += 4;
        //步数(Byte13-16)
        System.arraycopy(value, position, dataBytes, 0, dataBytes.length);
        int steps = ByteUtils.fourBytes2long(dataBytes);
        position += 4;
        //热量(Byte17-20)
        System.arraycopy(value, position, dataBytes, 0, dataBytes.length);
        int calories = ByteUtils.fourBytes2long(dataBytes);

        CRPDailyTrainingInfo info = new CRPDailyTrainingInfo(sportsType, startTime, endTime, steps, calories);
        info.setId(id);
        // A packet of 25 bytes or more also carries a heart-rate value at bytes 21..24, reached by
        // moving position on from 17, where calories started.
        if (value.length >= DAILY_INFO_HR_LENGTH) {
            position += 4;
            System.arraycopy(value, position, dataBytes, 0, dataBytes.length);
            info.setHeartRate(ByteUtils.fourBytes2long(dataBytes));
        }
        info.setRawStartDate(rawStartTime);
        info.setRawEndDate(rawEndTime);

        return info;
    }

    /**
     * Immutable result of parseHeader; when parseHeader builds it, count equals the size of
     * heartRates.
     */
    public static class TrainingHeader {

        private final int id;
        private final int offset;
        private final int count;
        private final List<Integer> heartRates;

        TrainingHeader(int id, int offset, int count, List<Integer> heartRates) {
            this.id = id;
            this.offset = offset;
            this.count = count;
            this.heartRates = heartRates;
        }

        public int getCount() {
            return count;
        }

        public List<Integer> getHeartRates() {
            return heartRates;
        }

        public int getId() {
            return id;
        }

        public int getOffset() {
            return offset;
        }
    }
}
