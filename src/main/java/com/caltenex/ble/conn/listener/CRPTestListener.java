/*
 * Listener for device tests: whole frames for not-worn and sleep data, the list of supported
 * tests, and test results.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPSupportTestInfo;
import com.caltenex.ble.conn.bean.CRPTestResultInfo;

/**
 * 测试监听
 */
public interface CRPTestListener {

    /**
     * @param data 整帧数据
     */
    void onNotWearData(byte[] data);

    /**
     * @param data 整帧数据
     */
    void onSleepData(byte[] data);

    void onSupportTestList(CRPSupportTestInfo info);

    void onTestResult(CRPTestResultInfo info);
}
