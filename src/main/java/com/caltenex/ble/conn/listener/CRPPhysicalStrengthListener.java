/*
 * Listener for physical strength: a current float value and a full-day info object.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPPhysicalStrengthInfo;

/**
 * 体力值监听
 */
public interface CRPPhysicalStrengthListener {

    void onCurrentPhysicalStrength(float physicalStrength);

    void onFullDayPhysicalStrength(CRPPhysicalStrengthInfo info);
}
