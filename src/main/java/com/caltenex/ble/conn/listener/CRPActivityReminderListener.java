/*
 * Listener for sedentary reminders: a bare trigger event, plus a separate details object.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;

/**
 * 久坐提醒监听
 */
public interface CRPActivityReminderListener {

    /**
     * 设备触发久坐提醒
     */
    void onActivityReminder();

    void onActivityReminderDetails(CRPActivityReminderInfo info);
}
