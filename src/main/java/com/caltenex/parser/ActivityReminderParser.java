/*
 * Reads an activity-reminder setting from the first five bytes in order: enable flag, start hour,
 * end hour, period and steps; extra bytes are ignored.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;
import com.caltenex.ble.util.ByteUtils;

public class ActivityReminderParser {

    private ActivityReminderParser() {
    }

    public static CRPActivityReminderInfo parse(byte[] data) {
        if (ByteUtils.isEmpty(data) || data.length < 5) {
            return null;
        }

        CRPActivityReminderInfo activityReminderInfo = new CRPActivityReminderInfo();
        // The byte is signed, so only 1 to 127 enable the reminder; 0 and raw values 128 to 255
        // disable it.
        activityReminderInfo.setEnable(data[0] > 0 ? true : false);
        activityReminderInfo.setStartHour(data[1]);
        activityReminderInfo.setEndHour(data[2]);
        activityReminderInfo.setPeriod(data[3]);
        activityReminderInfo.setSteps(data[4]);
        return activityReminderInfo;
    }

}
