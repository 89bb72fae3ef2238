/*
 * Listener receiving one blood pressure reading as systolic and diastolic ints.
 */
package com.caltenex.ble.conn.listener;

/**
 * 血压监听
 */
public interface CRPBloodPressureChangeListener {

    void onBloodPressureChange(int sbp, int dbp);
}
