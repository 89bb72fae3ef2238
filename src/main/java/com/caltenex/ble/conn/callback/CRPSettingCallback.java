/*
 * Callback interface that delivers the device settings as a CRPSettingInfo.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPSettingInfo;

/**
 * 设置回调
 */
public interface CRPSettingCallback {

    void onSetting(CRPSettingInfo info);
}
