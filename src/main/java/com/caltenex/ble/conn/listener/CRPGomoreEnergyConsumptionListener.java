/*
 * Listener receiving real-time energy consumption values as a CRPGomoreEnergyConsumptionInfo
 * object.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPGomoreEnergyConsumptionInfo;

/**
 * 能量消耗监听
 */
public interface CRPGomoreEnergyConsumptionListener {

    void onRealTimeEnergyConsumption(CRPGomoreEnergyConsumptionInfo info);
}
