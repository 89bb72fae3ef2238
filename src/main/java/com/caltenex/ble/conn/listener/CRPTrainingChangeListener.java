/*
 * Listener for training data: history lists, current training info, state reports from two
 * different commands through overloads, the supported type list, goals reached, daily training
 * start times and daily training details.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPTrainingState;

import java.util.List;

/**
 * 运动监听
 */
public interface CRPTrainingChangeListener {

    void onHistoryTrainingChange(List<CRPHistoryTrainingInfo> list);

    void onTrainingChange(CRPTrainingInfo info);

    /**
     * 1/0x0C 上报的运动状态
     */
    void onTrainingState(CRPTrainingState state);

    /**
     * 2/0x17 上报的运动类型和状态
     */
    void onTrainingState(int type, CRPTrainingState state);

    /**
     * Supported training types arrive as plain integers, not as an enum.
     */
    void onSupportTrainingList(List<Integer> list);

    void onGoalsReached(CRPGoalsType type);

    /**
     * @param list 每日运动的开始时间
     */
    void onHistoryDailyTrainingChange(List<Long> list);

    void onDailyTrainingChange(CRPDailyTrainingInfo info);
}
