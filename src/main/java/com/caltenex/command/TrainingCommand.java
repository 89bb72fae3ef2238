/*
 * Builds request frames through CommandFrame. Under header (2, 0x14) three builders are told apart
 * by a leading payload byte: 0 for history, 2 for one training and 4 for an offset. The goals
 * builder packs a 6-byte payload from a CRPTrainingGoalsInfo. The daily builders use first
 * argument 0x7.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.util.ByteUtils;

public class TrainingCommand {

    private TrainingCommand() {
    }

    private static final byte VALUE_0 = 0x0;

    public static final byte VALUE_1 = 0x1;

    private static final byte VALUE_2 = 0x2;

    public static final byte VALUE_3 = 0x3;

    private static final byte VALUE_4 = 0x4;

    public static final byte VALUE_5 = 0x5;

    public static byte[] buildSupportQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0xc);
    }

    public static byte[] buildStateQueryCmd() {
        return CommandFrame.buildFrame(0x2, 0x17);
    }

    public static byte[] buildHistoryQueryCmd() {
        byte reserved = 0x14;
        return CommandFrame.buildFrameWithPayload(0x2, reserved, new byte[]{0x0});
    }

    public static byte[] buildTrainingQueryCmd(int id) {
        byte reserved = 0x14;
        // Selector byte 2 comes first, then the id cut to its low 8 bits.
        return CommandFrame.buildFrameWithPayload(0x2, reserved, new byte[]{0x2, (byte) id});
    }

    /**
     * The payload is [index, goal type, four goal bytes]. When trainingGoals is null, the type is
     * NOT_GOALS and bytes 2 to 5 stay 0 from the new array.
     */
    public static byte[] buildTrainingGoals(byte index, CRPTrainingGoalsInfo trainingGoals) {
        byte[] commandData = new byte[6];
        commandData[0] = index;
        if (trainingGoals == null) {
            commandData[1] = CRPGoalsType.NOT_GOALS.getValue();
        } else {
            commandData[1] = trainingGoals.getType().getValue();
            // The copy starts at offset 2 of the 6-byte array, so it fits only if long2fourBytes
            // returns at most four bytes. With more, arraycopy throws IndexOutOfBoundsException.
            byte[] goals = ByteUtils.long2fourBytes(trainingGoals.getGoals());
            System.arraycopy(goals, 0, commandData, 2, goals.length);
        }

        byte reserved = 0xc;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, commandData);
    }

    /**
     * Both values are cast to bytes, so only their low 8 bits are sent. buildTrainingOffsetCmd
     * sends its offset as two bytes instead.
     */
    public static byte[] buildDailyTrainingOffsetCmd(int id, int offset) {
        int reserved = 0x14;
        return CommandFrame.buildFrameWithPayload(0x7, reserved, new byte[]{(byte) id, (byte) offset});
    }

    public static byte[] buildDailyTrainingSummaryQueryCmd(int id) {
        byte reserved = 0x15;
        return CommandFrame.buildFrameWithPayload(0x7, reserved, new byte[]{(byte) id});
    }

    public static byte[] buildTrainingOffsetCmd(int id, int offset) {
        // The offset becomes two bytes via int2twoBytes. They follow selector 4 and the id byte,
        // giving a 4-byte payload.
        byte[] commandData = ByteUtils.int2twoBytes(offset);
        byte reserved = 0x14;
        return CommandFrame.buildFrameWithPayload(
                0x2,
                reserved,
                new byte[]{0x4, (byte) id, commandData[0x0], commandData[0x1]});
    }

    public static byte[] buildGoalsCompleteCmd(byte goals) {
        byte type = 0xc;
        int length = 0x1;
        // The payload is [goals, 1]. The trailing 1 is the int held in length, cast to a byte.
        return CommandFrame.buildFrameWithPayload(0x3, type, new byte[]{goals, (byte) length});
    }

    public static byte[] buildDailyHistoryQueryCmd() {
        return CommandFrame.buildFrame(0x7, 0x8);
    }

    public static byte[] buildDailyTrainingQueryCmd(int index) {
        byte reserved = 0x9;
        // index is cast to a byte, so 256 would be sent as 0.
        return CommandFrame.buildFrameWithPayload(0x7, reserved, new byte[]{(byte) index});
    }
}
