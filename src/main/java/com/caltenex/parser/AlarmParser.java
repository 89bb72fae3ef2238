/*
 * Decodes the device's alarm list into CRPAlarmInfo objects. parseAlarms skips a two-byte header
 * and hands the rest to parseAlarmList, which reads one eight-byte record per step. createAlarm
 * decodes each record, and toDate unpacks the date of a one-time alarm.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.util.ByteUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmParser {

    private AlarmParser() {
    }

    public static List<CRPAlarmInfo> parseAlarms(byte[] data) {
        // Data of four bytes or fewer is rejected, so at least two bytes follow the header.
        if (ByteUtils.isEmpty(data) || data.length <= 3) {
            return null;
        }

        return parseAlarmList(data, 2, true);
    }

    private static List<CRPAlarmInfo> parseAlarmList(byte[] data, int offset, boolean haveIndex) {
        List<CRPAlarmInfo> alarms = new ArrayList<>();

        // Record layout relative to i: index, enable flag, repeat type, hour, minute, two date
        // bytes, week mask.
        for (int i = offset; i < data.length; i += 8) {
            boolean enable = data[1 + i] == 1;
            alarms.add(createAlarm(data, enable, haveIndex, i));
        }

        return alarms;
    }

    private static CRPAlarmInfo createAlarm(byte[] data, boolean enable, boolean haveIndex, int i) {
        byte repeatType = data[2 + i];
        byte hour = data[3 + i];
        byte minute = data[4 + i];

        int index;
        if (haveIndex) {
            index = data[i];
        } else {
            // Without an index, a zero index is replaced by the record position, e.g. the record
            // at offset 16 gets 2.
            index = data[i];
            if (index == 0) {
                index = i / 8;
            }
        }

        int week = ByteUtils.byte2int(data[7 + i]);
        // Only values above 128 lose the top bit; e.g. 133 becomes 5, while 128 itself stays 128.
        if (128 < week) {
            week -= 128;
        }

        Date date = null;
        // Repeat type 1 forces all seven day bits (127); type 0 clears the mask and reads a
        // one-time date; any other type keeps the mask from the record.
        if (repeatType == 1) {
            //everyday
            week = 127;
        } else if (repeatType == 0) {
            week = 0;
            byte dateHigh = data[5 + i];
            byte dateLow = data[6 + i];
            int packedDate = ByteUtils.twoBytes2int(dateHigh, dateLow);
            date = toDate(packedDate);
        }

        CRPAlarmInfo bcAlarmInfo = new CRPAlarmInfo(index, hour, minute, week, enable);
        bcAlarmInfo.setDate(date);
        return bcAlarmInfo;
    }

    /**
     * 解析, 计算当前闹钟所设置的日期
     * 前4位, 相对2015年的年份偏移
     * 中间4位, month
     * 后8位, day
     *
     * @return 设置的日期
     */
    private static Date toDate(int time) {
        // A packed value of 0 means the alarm has no date.
        if (time == 0) {
            return null;
        }
        String str = Integer.toBinaryString(time);
        // Left-pads the binary string to 16 digits so the fixed substrings line up; e.g. 5135
        // becomes 0001 0100 00001111, giving year 2016, month 4 (3 after the shift to Calendar's
        // zero-based months) and day 15.
        int temp = 16 - str.length();
        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 0; j < temp; j++) {
            stringBuilder.append("0");
        }
        stringBuilder.append(str);
        str = stringBuilder.toString();

        String y = str.substring(0, 4);
        String m = str.substring(4, 8);
        String d = str.substring(8, 16);

        int year = ByteUtils.toInt(y) + 2015;
        int month = ByteUtils.toInt(m) - 1;
        int day = ByteUtils.toInt(d);

        // Only year, month and day are set, so the time-of-day fields keep the current time from
        // Calendar.getInstance().
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        return calendar.getTime();
    }
}
