/*
 * Listener for sleep data: one history day's info, a list of sleep info, current info, details,
 * chronotype, and a flag for whether sleep has ended.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPSleepChronotypeInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * 睡眠监听
 */
public interface CRPSleepChangeListener {

    void onHistorySleepChange(CRPHistoryDay historyDay, CRPSleepInfo info);

    void onHistorySleepListChange(List<CRPSleepInfo> list);

    void onSleepInfo(CRPSleepInfo info);

    void onSleepDetails(CRPSleepDetailsInfo info);

    void onSleepChronotype(CRPSleepChronotypeInfo info);

    void onSleepEnd(boolean end);
}
