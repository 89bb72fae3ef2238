/*
 * Static factories that build CommandRequest objects for queries and monitor controls, each
 * pairing a name and params with a payload key from CommandEncoder. The payloads use the same text
 * forms that CommandEncoder.encodeResponse produces for the matching reply, so most requests match
 * by exact string equality. Paged training queries instead use trainingMatcher. Params hold an
 * "id" entry, a "historyDay" entry, or nothing. Each CRPHistoryDay overload passes the enum's byte
 * value with index 0 to its day/index builder.
 */
package com.caltenex.command2;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询与监测控制命令集合。
 */
public final class QueryCommands {

    /**
     * The unsigned day is appended to this prefix, e.g. "actionDetails:day=1".
     */
    private static final String ACTION_DETAILS_PREFIX =
            "actionDetails:day=";

    private QueryCommands() {
    }

    /**
     * Sends "7:6:id=N". The reply decodes to the same text when its first payload byte, read
     * unsigned, equals N, so N has to be in 0–255 to match.
     */
    public static CommandRequest querySleepInfo(int id) {
        return buildIdRequest("querySleepInfo", id,
                CommandEncoder.encodeWithId((byte) 0x07, (byte) 0x06, id));
    }

    /**
     * Key "7:9:id=N", matched by a function 0x09 reply whose id byte is N.
     */
    public static CommandRequest queryDailyTraining(int id) {
        return buildIdRequest("queryDailyTraining", id,
                CommandEncoder.encodeWithId((byte) 0x07, (byte) 0x09, id));
    }

    /**
     * Key "7:20:id=N,offset=M", matched by a function 0x14 reply with at least two bytes. Only the
     * id goes into params.
     */
    public static CommandRequest queryDailyTrainingOffset(int id, int offset) {
        return buildIdRequest("queryDailyTraining", id,
                CommandEncoder.encodeWithIdOffset((byte) 0x07, (byte) 0x14, id, offset));
    }

    /**
     * Key "7:12:". Function 0x0C falls to the default branch of the type-0x07 decoder, so any
     * payload decodes to this bare key.
     */
    public static CommandRequest queryCurrentPhysicalStrength() {
        return buildEmptyParamsRequest("queryCurrentPhysicalStrength",
                CommandEncoder.encodeCommand((byte) 0x07, (byte) 0x0C));
    }

    /**
     * Key "2:21:". Function 0x15 falls to the default branch of the type-0x02 decoder, so any
     * payload still matches.
     */
    public static CommandRequest queryTimingTempState() {
        return buildEmptyParamsRequest("queryTimingTempState",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x15));
    }

    /**
     * Key "2:23:", also decoded by the default branch whatever the payload.
     */
    public static CommandRequest queryTrainingState() {
        return buildEmptyParamsRequest("queryTrainingState",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x17));
    }

    /**
     * Key "2:7:", also decoded by the default branch.
     */
    public static CommandRequest queryTimingHrvState() {
        return buildEmptyParamsRequest("queryTimingHrvState",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x07));
    }

    /**
     * Key "7:5:id=N", matched when the reply's first byte is N.
     */
    public static CommandRequest querySleepDetails(int id) {
        return buildIdRequest("querySleepDetails", id,
                CommandEncoder.encodeWithId((byte) 0x07, (byte) 0x05, id));
    }

    /**
     * Key "7:7:", a bare key produced by the default branch.
     */
    public static CommandRequest querySleepChronotype() {
        return buildEmptyParamsRequest("querySleepChronotype",
                CommandEncoder.encodeCommand((byte) 0x07, (byte) 0x07));
    }

    /**
     * Three builders share the name "queryDailyTraining", so only the payload, here "7:21:id=N",
     * tells them apart.
     */
    public static CommandRequest queryDailyTrainingSummary(int id) {
        return buildIdRequest("queryDailyTraining", id,
                CommandEncoder.encodeWithId((byte) 0x07, (byte) 0x15, id));
    }

    /**
     * Key "2:20:training=3,id=N", matched by a training reply with sub-type 3 and id byte N.
     */
    public static CommandRequest queryTrainingById(int id) {
        return buildIdRequest("queryTraining", id,
                CommandEncoder.encodeTrainingById(id));
    }

    /**
     * The sent payload uses "offset=", while the reply uses "nextOffset=…,count=", so an exact
     * match cannot work. trainingMatcher accepts a reply whose nextOffset equals the offset plus
     * its count, and the heart-rate text serves as the match key.
     */
    public static CommandRequest queryTrainingOffset(int trainingId, int offset) {
        return buildFullMatchedRequest("queryTraining", trainingId,
                CommandEncoder.encodeTrainingOffset(trainingId, offset),
                CommandEncoder.trainingMatcher(trainingId, offset),
                CommandEncoder.encodeTrainingHeartRate(trainingId));
    }

    /**
     * With offset 0, the first page matches when its nextOffset equals its count.
     */
    public static CommandRequest queryTrainingFromStart(int trainingId) {
        return queryTrainingOffset(trainingId, 0);
    }

    /**
     * Key "7:16:op=0", matched by a 9-byte op-0 reply to function 0x10.
     */
    public static CommandRequest queryCurrentRestingRespirationRate() {
        return buildEmptyParamsRequest("queryGomoreCurrentRestingRespiratoryRate",
                CommandEncoder.encodeOperation(16, 0));
    }

    /**
     * Key "7:16:op=1,day=D", matched by a 10-byte op-1 reply whose second byte is D.
     */
    public static CommandRequest queryRestingRespirationRateForHistoryDay(CRPHistoryDay historyDay) {
        return buildHistoryRequest("queryGomoreHistoryRestingRespiratoryRate",
                historyDay.getValue(),
                CommandEncoder.encodeOperationWithDay(16, 1, historyDay.getValue()));
    }

    /**
     * Key "2:13:day=D", matched when the reply's first byte is D.
     */
    public static CommandRequest queryHistorySteps(CRPHistoryDay historyDay) {
        return buildHistoryRequest("queryHistorySteps",
                historyDay.getValue(),
                CommandEncoder.encodeWithDay((byte) 0x02,
                        (byte) 0x0d,
                        historyDay.getValue()));
    }

    /**
     * Key "2:18:day=D", matched in the same way as the steps query.
     */
    public static CommandRequest queryHistoryStepsDetails(CRPHistoryDay historyDay) {
        return buildHistoryRequest("queryHistoryStepsDetails",
                historyDay.getValue(),
                CommandEncoder.encodeWithDay((byte) 0x02,
                        (byte) 0x12,
                        historyDay.getValue()));
    }

    /**
     * Key "7:8:", a bare key produced by the default branch.
     */
    public static CommandRequest queryHistoryDailyTraining() {
        return buildEmptyParamsRequest("queryHistoryDailyTraining",
                CommandEncoder.encodeCommand((byte) 0x07, (byte) 0x08));
    }

    /**
     * Key "2:9:", with no day or index; the reply decodes to this bare key through the default
     * branch.
     */
    public static CommandRequest queryHistoryTimingHeartRate() {
        return buildEmptyParamsRequest("queryHistoryHeartRate",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x09));
    }

    /**
     * The day value fills the day= field and the historyDay param; the
     * index is always 0.
     */
    public static CommandRequest queryHistoryTimingHeartRateByDay(CRPHistoryDay historyDay) {
        return queryHistoryTimingHeartRate(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * day fills the day= field and the historyDay param, and index fills index=, e.g. (1,
     * 0) gives "2:15:day=1,index=0".
     */
    public static CommandRequest queryHistoryTimingHeartRate(byte day, byte index) {
        return buildHistoryRequest("queryHistoryTimingHeartRate",
                day,
                CommandEncoder.encodeWithDayIndex((byte) 0x02,
                        (byte) 0x0f,
                        day,
                        index));
    }

    /**
     * Key "2:11:", decoded by the default branch of the type-0x02 decoder.
     */
    public static CommandRequest queryHistoryTimingBloodOxygen() {
        return buildEmptyParamsRequest("queryHistoryBloodOxygen",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x0b));
    }

    public static CommandRequest queryHistoryTimingBloodOxygenByDay(CRPHistoryDay historyDay) {
        return queryHistoryTimingBloodOxygen(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * Key "2:17:day=D,index=I", matched by a reply with at least two payload bytes.
     */
    public static CommandRequest queryHistoryTimingBloodOxygen(byte day, byte index) {
        return buildHistoryRequest("queryHistoryTimingBloodOxygen",
                day,
                CommandEncoder.encodeWithDayIndex((byte) 0x02,
                        (byte) 0x11,
                        day,
                        index));
    }

    /**
     * Key "2:25:", decoded by the default branch.
     */
    public static CommandRequest queryHistoryTimingStress() {
        return buildEmptyParamsRequest("queryHistoryStress",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x19));
    }

    public static CommandRequest queryHistoryTimingStressByDay(CRPHistoryDay historyDay) {
        return queryHistoryTimingStress(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * Key "2:47:day=D,index=I".
     */
    public static CommandRequest queryHistoryTimingStress(byte day, byte index) {
        return buildHistoryRequest("queryHistoryTimingStress",
                day,
                CommandEncoder.encodeWithDayIndex((byte) 0x02,
                        (byte) 0x2f,
                        day,
                        index));
    }

    /**
     * Key "2:10:", decoded by the default branch.
     */
    public static CommandRequest queryHistoryTimingHrv() {
        return buildEmptyParamsRequest("queryHistoryHrv",
                CommandEncoder.encodeCommand((byte) 0x02, (byte) 0x0a));
    }

    public static CommandRequest queryHistoryTimingHrvByDay(CRPHistoryDay historyDay) {
        return queryHistoryTimingHrv(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * Key "2:16:day=D,index=I".
     */
    public static CommandRequest queryHistoryTimingHrv(byte day, byte index) {
        return buildHistoryRequest("queryHistoryTimingHrv",
                day,
                CommandEncoder.encodeWithDayIndex((byte) 0x02,
                        (byte) 0x10,
                        day,
                        index));
    }

    /**
     * Takes params from the enum's own name instead of going through historyDayName, and uses the
     * exact matcher with key "2:14:day=D".
     */
    public static CommandRequest queryHistorySleep(CRPHistoryDay historyDay) {
        return new CommandRequest("queryHistorySleep",
                historyDayParams(historyDay),
                CommandEncoder.encodeWithDay((byte) 0x02,
                        (byte) 0x0e,
                        historyDay.getValue()));
    }

    /**
     * Key "7:4:", decoded by the default branch.
     */
    public static CommandRequest queryHistorySleepList() {
        return buildEmptyParamsRequest("queryHistorySleepList",
                CommandEncoder.encodeCommand((byte) 0x07, (byte) 0x04));
    }

    /**
     * Key "2:20:training=1", matched by a training reply whose first byte is 1.
     */
    public static CommandRequest queryHistoryTraining() {
        return buildEmptyParamsRequest("queryHistoryTraining",
                CommandEncoder.encodeTrainingSummary());
    }

    /**
     * Uses type 0x07, so the key is "7:14:day=D,index=I". It is matched by a type-0x07 reply with
     * at least two payload bytes.
     */
    public static CommandRequest queryFullDayPhysicalStrength(byte historyDay, byte index) {
        return buildHistoryRequest("queryFullDayPhysicalStrength",
                historyDay,
                CommandEncoder.encodeWithDayIndex((byte) 0x07,
                        (byte) 0x0e,
                        historyDay,
                        index));
    }

    public static CommandRequest queryFullDayPhysicalStrengthByDay(CRPHistoryDay historyDay) {
        return queryFullDayPhysicalStrength(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * Key "2:22:day=D,index=I".
     */
    public static CommandRequest queryHistoryTemp(byte historyDay, byte index) {
        return buildHistoryRequest("queryHistoryTemp",
                historyDay,
                CommandEncoder.encodeWithDayIndex((byte) 0x02,
                        (byte) 0x16,
                        historyDay,
                        index));
    }

    public static CommandRequest queryHistoryTempByDay(CRPHistoryDay historyDay) {
        return queryHistoryTemp(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * Key "2:19:day=D,index=I" with an explicit equality matcher. The match key's day is masked to
     * 0–255.
     */
    public static CommandRequest queryActionDetails(byte historyDay, byte index) {
        return buildHistoryMatchedRequest("queryActionDetails",
                historyDay,
                CommandEncoder.encodeWithDayIndex((byte) 0x02,
                        (byte) 0x13,
                        historyDay,
                        index),
                ACTION_DETAILS_PREFIX + (historyDay & 0xff));
    }

    public static CommandRequest queryActionDetailsByDay(CRPHistoryDay historyDay) {
        return queryActionDetails(historyDay.getValue(), (byte) 0x00);
    }

    /**
     * Key "7:15:op=2", matched only by a 4-byte reply with op 2.
     */
    public static CommandRequest queryGomoreOsaInput() {
        return buildEmptyParamsRequest("queryGomoreOsaInput",
                CommandEncoder.encodeOperation(15, 2));
    }

    /**
     * Key "7:15:op=3", matched by a 4- or 14-byte reply with op 3.
     */
    public static CommandRequest queryGomoreOsaOutput() {
        return buildEmptyParamsRequest("queryGomoreOsaOutput", CommandEncoder.encodeOperation(15, 3));
    }

    /**
     * Key "7:15:op=0", matched by a 2- or 6-byte reply with op 0.
     */
    public static CommandRequest queryGomoreOsaState() {
        return buildEmptyParamsRequest("queryGomoreOsaState", CommandEncoder.encodeOperation(15, 0));
    }

    /**
     * Key "7:18:op=0". Any non-empty function 0x12 reply decodes to "op=" plus its first byte,
     * whatever its length.
     */
    public static CommandRequest queryGomoreMenstrualPredictionSwitch() {
        return buildEmptyParamsRequest("queryGomoreMenstrualPredictionSwitch",
                CommandEncoder.encodeOperation(18, 0));
    }

    /**
     * Key "7:18:op=2". As with the other function-18 builders, a reply matches when its first byte
     * equals the op.
     */
    public static CommandRequest startGomoreMenstrualMonitor() {
        return buildEmptyParamsRequest("startGomoreMenstrualMonitor", CommandEncoder.encodeOperation(18, 2));
    }

    public static CommandRequest analyzeGomoreMenstrual() {
        return buildEmptyParamsRequest("analyzeGomoreMenstrual", CommandEncoder.encodeOperation(18, 5));
    }

    public static CommandRequest queryGomoreMenstrualRecords() {
        return buildEmptyParamsRequest("queryGomoreMenstrualRecords", CommandEncoder.encodeOperation(18, 3));
    }

    public static CommandRequest queryGomoreMenstrualPrediction() {
        return buildEmptyParamsRequest("queryGomoreMenstrualPrediction", CommandEncoder.encodeOperation(18, 6));
    }

    /**
     * Key "7:17:op=0", matched only by a 13-byte reply starting with op 0.
     */
    public static CommandRequest queryGomoreRealTimeEnergyConsumption() {
        return buildEmptyParamsRequest("queryGomoreRealTimeEnergyConsumption",
                CommandEncoder.encodeOperation(17, 0));
    }

    /**
     * Id requests always get the exact matcher and the params {"id": N}.
     */
    private static CommandRequest buildIdRequest(String name, int id, String payload) {
        return buildMatchedRequest(name, id, payload, null);
    }

    private static CommandRequest buildMatchedRequest(String name, int id,
                                                      String payload, ResponseMatcher matcher) {
        return buildFullMatchedRequest(name, id, payload, matcher, null);
    }

    private static CommandRequest buildEmptyParamsRequest(String name, String payload) {
        return new CommandRequest(name, Collections.emptyMap(), payload);
    }

    /**
     * Params hold only the id as a decimal string. A null matcher selects the exact-match
     * constructor, and any matchKey is then dropped.
     */
    private static CommandRequest buildFullMatchedRequest(String name, int id,
                                                          String payload,
                                                          ResponseMatcher matcher,
                                                          String matchKey) {
        Map<String, String> params = Collections.singletonMap("id", String.valueOf(id));
        if (matcher == null) {
            return new CommandRequest(name, params, payload);
        }
        return new CommandRequest(name, params, payload, matcher, matchKey);
    }

    private static CommandRequest buildPagedRequest(
            String name,
            int id,
            int offset,
            String payload) {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("offset", String.valueOf(offset));
        return new CommandRequest(name, params, payload);
    }

    /**
     * The param value comes from historyDayName, so known days are stored under their enum name.
     */
    private static CommandRequest buildHistoryRequest(String name, byte historyDay, String payload) {
        Map<String, String> params = Collections.singletonMap("historyDay", historyDayName(historyDay));
        return new CommandRequest(name, params, payload);
    }

    private static CommandRequest buildHistoryMatchedRequest(
            String name,
            byte historyDay,
            String payload,
            String matchKey) {
        Map<String, String> params = Collections.singletonMap("historyDay", historyDayName(historyDay));
        return new CommandRequest(name, params, payload, response -> payload.equals(response), matchKey);
    }

    /**
     * This map is mutable, but CommandRequest copies it into an unmodifiable map.
     */
    private static Map<String, String> historyDayParams(CRPHistoryDay historyDay) {
        Map<String, String> params = new HashMap<>();
        params.put("historyDay", historyDay.name());
        return params;
    }

    /**
     * Maps the byte to the CRPHistoryDay constant's name. When getInstance gives null, the
     * unsigned decimal is used instead, e.g. 0xF0 gives "240".
     */
    private static String historyDayName(byte historyDay) {
        CRPHistoryDay crpHistoryDay = CRPHistoryDay.getInstance(historyDay);
        if (crpHistoryDay == null) {
            return String.valueOf(historyDay & 0xff);
        }
        return crpHistoryDay.name();
    }
}
