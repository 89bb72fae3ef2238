/*
 * Listener for step-counting tests: lists of G-sensor samples and Gomore test info objects.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPGomoreTestInfo;
import com.caltenex.ble.conn.bean.CRPGsensorInfo;

import java.util.List;

/**
 * 计步测试监听
 */
public interface CRPStepsTestChangeListener {

    void onGsensorChange(List<CRPGsensorInfo> list);

    void onGomoreChange(CRPGomoreTestInfo info);
}
