/*
 * Builds the frames that write and read the activity reminder settings. Both use second frame
 * value 0x4, with 0x1 for writing and 0x2 for the query.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;

public class ActivityReminderCommand {

    private ActivityReminderCommand() {
    }

    public static byte[] buildActivityReminder(CRPActivityReminderInfo activityReminderInfo) {
        // The payload is five bytes in this order: enable flag (1 or 0), start hour, end hour,
        // period, steps.
        return CommandFrame.buildFrameWithPayload(0x1, 0x4, new byte[]{
                (byte) (activityReminderInfo.isEnable() ? 1 : 0),
                activityReminderInfo.getStartHour(),
                activityReminderInfo.getEndHour(),
                activityReminderInfo.getPeriod(),
                activityReminderInfo.getSteps(),
        });
    }

    public static byte[] buildActivityReminderQuery() {
        return CommandFrame.buildFrame(0x2, 0x4);
    }
}
