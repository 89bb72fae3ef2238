package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPGomoreOsaInputInfo;
import com.caltenex.ble.conn.bean.CRPGomoreOsaOutputInfo;

public interface CRPGomoreOsaListener {

    /**
     * Values passed as state to onOsaState.
     */
    int OSA_STATE_NOT_MONITORING = 0;
    int OSA_STATE_MONITORING = 1;

    /**
     * 呼吸暂停检测模式
     *
     * @param state 检测状态
     * @param timestamp 设备时间戳
     */
    default void onOsaState(int state, long timestamp) {
        // By default the timestamp is dropped, so implementers need only override the
        // single-argument form.
        onOsaState(state);
    }

    /**
     * 呼吸暂停检测模式
     *
     * @param state 检测状态
     */
    void onOsaState(int state);

    /**
     * 呼吸暂停检测输入数据
     *
     * @param data 息暂停检测数据
     */
    void onOsaInput(CRPGomoreOsaInputInfo data);

    /**
     * 呼吸暂停检测输出数据
     *
     * @param data 息暂停检测数据
     */
    void onOsaOutput(CRPGomoreOsaOutputInfo data);

}
