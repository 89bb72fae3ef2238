/*
 * Listener told when a command's response times out, with timeout details.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPCommandTimeoutInfo;

/**
 * 指令应答超时监听
 */
public interface CRPCommandResponseTimeoutListener {

    void onCommandResponseTimeout(CRPCommandTimeoutInfo timeoutInfo);
}
