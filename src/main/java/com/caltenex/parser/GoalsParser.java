/*
 * Decodes the daily-goals and training-day-goals replies into their info objects, reading fixed
 * offsets only. Both use the same goal block of steps (4 bytes), calories (2), training time (2)
 * and distance (4). The training-day reply prefixes it with an enable byte and a training-day
 * count, shifting every offset by two.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;
import com.caltenex.ble.util.ByteUtils;

public class GoalsParser {

    private GoalsParser() {
    }

    public static CRPDailyGoalsInfo parseDailyGoals(byte[] data) {
        // Twelve bytes cover the goal block; longer data is accepted and the extra bytes are
        // ignored.
        if (data == null || data.length < 12) {
            return null;
        }

        CRPDailyGoalsInfo dailyGoalsInfo = new CRPDailyGoalsInfo();

        byte[] stepGoalsData = new byte[4];
        System.arraycopy(data, 0, stepGoalsData, 0, 4);
        dailyGoalsInfo.setSteps(ByteUtils.fourBytes2long(stepGoalsData));

        byte[] caloriesGoalsData = new byte[2];
        System.arraycopy(data, 4, caloriesGoalsData, 0, 2);
        // Two-byte fields pass the later byte first (offset 5, then 4) to ByteUtils.twoBytes2int,
        // and training time is read the same way; four-byte fields go to fourBytes2long in wire
        // order.
        dailyGoalsInfo.setCalories(ByteUtils.twoBytes2int(caloriesGoalsData[1], caloriesGoalsData[0]));

        byte[] trainingTimeGoalsData = new byte[2];
        System.arraycopy(data, 6, trainingTimeGoalsData, 0, 2);
        dailyGoalsInfo.setTrainingTime(ByteUtils.twoBytes2int(trainingTimeGoalsData[1], trainingTimeGoalsData[0]));

        byte[] distanceGoalsData = new byte[4];
        System.arraycopy(data, 8, distanceGoalsData, 0, 4);
        dailyGoalsInfo.setDistance(ByteUtils.fourBytes2long(distanceGoalsData));

        return dailyGoalsInfo;
    }

    public static CRPTrainingDayGoalsInfo parseTrainingDayGoals(byte[] data) {
        // Two header bytes plus the twelve-byte goal block give the minimum of 14.
        if (data == null || data.length < 14) {
            return null;
        }

        CRPTrainingDayGoalsInfo trainingDayGoalsInfo = new CRPTrainingDayGoalsInfo();
        // As a signed byte, only 1 to 127 count as enabled.
        trainingDayGoalsInfo.setEnable(data[0] > 0 ? true : false);
        trainingDayGoalsInfo.setTrainingDays(data[1]);

        byte[] stepGoalsData = new byte[4];
        System.arraycopy(data, 2, stepGoalsData, 0, 4);
        trainingDayGoalsInfo.setSteps(ByteUtils.fourBytes2long(stepGoalsData));

        byte[] caloriesGoalsData = new byte[2];
        System.arraycopy(data, 6, caloriesGoalsData, 0, 2);
        trainingDayGoalsInfo.setCalories(ByteUtils.twoBytes2int(caloriesGoalsData[1], caloriesGoalsData[0]));

        byte[] trainingTimeGoalsData = new byte[2];
        System.arraycopy(data, 8, trainingTimeGoalsData, 0, 2);
        trainingDayGoalsInfo.setTrainingTime(ByteUtils.twoBytes2int(trainingTimeGoalsData[1], trainingTimeGoalsData[0]));

        byte[] distanceGoalsData = new byte[4];
        System.arraycopy(data, 10, distanceGoalsData, 0, 4);
        trainingDayGoalsInfo.setDistance(ByteUtils.fourBytes2long(distanceGoalsData));

        return trainingDayGoalsInfo;
    }
}
