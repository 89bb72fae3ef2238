/*
 * Builds alarm frames, all sent with frame values 0x9 and 0x1 and told apart by the first payload
 * byte: 0 carries one full alarm, TYPE_1 plus an id deletes one alarm, TYPE_2 deletes all, and
 * TYPE_3 queries. encodeAlarm packs one alarm into eight bytes, which buildAlarm places after the
 * leading 0.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.util.ByteUtils;

import java.util.Calendar;

public class AlarmCommand {

    private static final byte TYPE_0 = 0x0;

    private static final byte TYPE_1 = 0x1;

    private static final byte TYPE_2 = 0x2;

    private static final byte TYPE_3 = 0x3;

    public static final byte TYPE_4 = 0x4;

    /**
     * 0x7df is 2015. One-off dates store the year as an offset from it in the top four bits of two
     * bytes, so only 2015 to 2030 encode cleanly.
     */
    public static final int YEAR_BASE = 0x7df;

    private AlarmCommand() {
    }

    private static byte[] encodeAlarm(CRPAlarmInfo alarmInfo) {
        int alarmSize = 8;
        byte[] command = new byte[alarmSize];
        command[0] = (byte) alarmInfo.getId();
        command[1] = (byte) (alarmInfo.isEnable() ? 1 : 0);

        byte dateType;
        int repeatMode = alarmInfo.getRepeatMode();
        int date = 0;

        // Repeat mode 0x7f gives date type 1, and 0 gives type 0 with a packed date. Any other
        // mode gives type 2. Types 1 and 2 send a zero date.
        if (repeatMode == 0x7f) {
            dateType = 0x1;
        } else if (repeatMode == 0x0) {
            // one-off alarm: date packed as (year - base) << 12 | month << 8 | day
            Calendar calendar = Calendar.getInstance();
            // A null date falls back to today's date from Calendar.getInstance.
            if (alarmInfo.getDate() != null) {
                calendar.setTime(alarmInfo.getDate());
            }
            // Example: 15 March 2024 gives (9 << 12) + (3 << 8) + 15 = 37647, or 0x930F. MONTH is
            // zero-based, hence the + 1.
            date = ((calendar.get(Calendar.YEAR) - YEAR_BASE) << 12)
                    + ((calendar.get(Calendar.MONTH) + 1) << 8)
                    + calendar.get(Calendar.DAY_OF_MONTH);
            dateType = 0x0;
        } else {
            dateType = 0x2;
        }

        command[2] = dateType;
        command[3] = (byte) alarmInfo.getHour();
        command[4] = (byte) alarmInfo.getMinute();

        byte[] day = ByteUtils.int2twoBytesOfBig(date);
        System.arraycopy(day, 0x0, command, 5, 2);
        // Adding 128 sets the top bit for modes 0 to 127. For example, 0x7f becomes 0xFF and 0x15
        // becomes 0x95.
        command[7] = (byte) (repeatMode + 128);

        return command;
    }

    public static byte[] buildAlarm(CRPAlarmInfo alarmInfo) {

        int commandSize = 9;
        byte[] command = new byte[commandSize];

        byte type = 0;
        command[0] = type;

        byte[] alarm = encodeAlarm(alarmInfo);
        System.arraycopy(alarm, 0x0, command, 0x1, alarm.length);

        byte reserved = 0x1;
        return CommandFrame.buildFrameWithPayload(0x9, reserved, command);
    }

    public static byte[] buildAlarmQuery() {
        byte reserved = 0x1;
        return CommandFrame.buildFrameWithPayload(0x9, reserved, new byte[]{TYPE_3});
    }

    public static byte[] buildAlarmDelete(byte alarmId) {
        byte reserved = 0x1;
        return CommandFrame.buildFrameWithPayload(0x9, reserved, new byte[]{TYPE_1, alarmId});
    }

    public static byte[] buildAlarmDeleteAll() {
        byte reserved = 0x1;
        return CommandFrame.buildFrameWithPayload(0x9, reserved, new byte[]{TYPE_2});
    }
}
