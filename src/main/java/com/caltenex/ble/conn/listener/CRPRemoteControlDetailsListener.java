package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.type.CRPRemoteControlType;

/**
 * 遥控监听
 */
public interface CRPRemoteControlDetailsListener {

    /**
     * @param action 0 来自 0x1A，1 来自 0x28
     */
    void onRemoteControlDetails(int action, boolean isPress, CRPRemoteControlType type);
}
