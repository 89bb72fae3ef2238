package com.caltenex.ble.conn.callback;

import java.util.Map;

/**
 * 硬件检测回调
 */
public interface CRPHardwareCheckCallback {

    /**
     * @param map 检测项序号到是否支持
     */
    void onSupportHardwareCheck(Map<Integer, Boolean> map);

    /**
     * @param map 检测项序号到是否通过
     */
    void onHardwareCheckResult(Map<Integer, Boolean> map);
}
