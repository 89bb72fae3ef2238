/*
 * Listener for resting respiratory rate, either the current value or a history value tagged with
 * the CRPHistoryDay it belongs to.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPGomoreRestingRespiratoryRateInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * 静息呼吸率监听
 */
public interface CRPGomoreRestingRespiratoryRateListener {

    void onCurrentRestingRespiratoryRate(CRPGomoreRestingRespiratoryRateInfo info);

    void onHistoryRestingRespiratoryRate(CRPHistoryDay historyDay, CRPGomoreRestingRespiratoryRateInfo info);
}
