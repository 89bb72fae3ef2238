/*
 * Callback interface that receives a list of alarm info objects.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPAlarmInfo;

import java.util.List;

/**
 * 闹钟回调
 */
public interface CRPAlarmCallback {

    void onAlarmList(List<CRPAlarmInfo> list);
}
