/*
 * Builds goal frames: a 12-byte daily goals payload, a 14-byte training day payload that adds an
 * enable flag and a day count in front, the query frames for both, and a goal switch frame. The
 * multi-byte fields come from ByteUtils.long2fourBytes and int2twoBytes and are copied in with
 * arraycopy at a running offset.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;
import com.caltenex.ble.util.ByteUtils;

public class GoalsCommand {

    private GoalsCommand() {
    }

    /**
     * Shares second value 0x03 with buildTrainingDayGoalsCmd; first value 0x02 marks the query.
     */
    public static byte[] buildTrainingDayGoalsQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x03);
    }

    public static byte[] buildDailyGoalsCmd(CRPDailyGoalsInfo crpDailyGoalsInfo) {
        // Offsets: steps 0–3, calories 4–5, training time 6–7, distance 8–11. The 12 bytes leave
        // no spare room.
        byte[] payload = new byte[12];

        //每日运动目标-步数：4字节
        int index = 0;
        long steps = crpDailyGoalsInfo.getSteps();
        byte[] stepsBytes = ByteUtils.long2fourBytes(steps);
        System.arraycopy(stepsBytes, 0, payload, index, stepsBytes.length);

        //每日运动目标-卡路里：2字节
        index += stepsBytes.length;
        int calories = crpDailyGoalsInfo.getCalories();
        byte[] caloriesBytes = ByteUtils.int2twoBytes(calories);
        System.arraycopy(caloriesBytes, 0, payload, index, caloriesBytes.length);

        //每日运动目标-训练时间：2字节
        index += caloriesBytes.length;
        int trainingTime = crpDailyGoalsInfo.getTrainingTime();
        byte[] trainingTimeBytes = ByteUtils.int2twoBytes(trainingTime);
        System.arraycopy(trainingTimeBytes, 0, payload, index, trainingTimeBytes.length);

        //每日运动目标-距离：4字节
        index += caloriesBytes.length;
        long distance = crpDailyGoalsInfo.getDistance();
        byte[] distanceBytes = ByteUtils.long2fourBytes(distance);
        System.arraycopy(distanceBytes, 0, payload, index, distanceBytes.length);

        return CommandFrame.buildFrameWithPayload(0x01, 0x02, payload);
    }

    /**
     * Pairs with buildDailyGoalsCmd through second value 0x02.
     */
    public static byte[] buildDailyGoalsQueryCmd() {
        return CommandFrame.buildFrame(0x02, 0x02);
    }

    public static byte[] buildTrainingDayGoalsCmd(CRPTrainingDayGoalsInfo trainingDayGoalsInfo) {
        // Offsets: enable flag 0, days 1, steps 2–5, calories 6–7, training time 8–9, distance
        // 10–13.
        byte[] payload = new byte[14];

        byte isOpenByte;
        boolean isOpen = trainingDayGoalsInfo.isEnable();
        if (isOpen) {
            isOpenByte = 0x01;
        } else {
            isOpenByte = 0x00;
        }
        payload[0] = isOpenByte;

        int index = 1;
        byte days = trainingDayGoalsInfo.getTrainingDays();
        payload[index] = days;

        //每日运动目标-步数：4字节
        index++;
        long steps = trainingDayGoalsInfo.getSteps();
        byte[] stepsBytes = ByteUtils.long2fourBytes(steps);
        System.arraycopy(stepsBytes, 0, payload, index, stepsBytes.length);

        //每日运动目标-卡路里：2字节
        index += stepsBytes.length;
        int calories = trainingDayGoalsInfo.getCalories();
        byte[] caloriesBytes = ByteUtils.int2twoBytes(calories);
        System.arraycopy(caloriesBytes, 0, payload, index, caloriesBytes.length);

        //每日运动目标-训练时间：2字节
        index += caloriesBytes.length;
        int trainingTime = trainingDayGoalsInfo.getTrainingTime();
        byte[] trainingTimeBytes = ByteUtils.int2twoBytes(trainingTime);
        System.arraycopy(trainingTimeBytes, 0, payload, index, trainingTimeBytes.length);

        //每日运动目标-距离：4字节
        index += caloriesBytes.length;
        long distance = trainingDayGoalsInfo.getDistance();
        byte[] distanceBytes = ByteUtils.long2fourBytes(distance);
        System.arraycopy(distanceBytes, 0, payload, index, distanceBytes.length);

        return CommandFrame.buildFrameWithPayload(0x01, 0x03, payload);
    }

    /**
     * The payload is the caller's flag byte followed by a fixed 1, sent with frame values 0x03 and
     * 0x09.
     */
    public static byte[] buildGoalsSwitchCmd(byte isReachTargetOn) {
        byte[] payload = new byte[2];
        payload[0] = isReachTargetOn;
        payload[1] = 1;
        return CommandFrame.buildFrameWithPayload(0x03, 0x09, payload);
    }
}
