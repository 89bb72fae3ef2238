/*
 * Listener for temperature: timed measuring state with its type, a history info object, and a
 * completed measurement as a float.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.type.CRPTempType;

/**
 * 体温监听
 */
public interface CRPTempChangeListener {

    /**
     * @param state 定时测温状态（2/0x15 的第 0 字节）
     */
    void onTimingState(CRPTempType type, int state);

    void onHistoryTempChange(CRPHistoryTempInfo info);

    void onMeasureComplete(float temp);
}
