/*
 * Listener for flash log state info, the integer status of a clear request, and the generate
 * result.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPFlashLogGenerateResult;
import com.caltenex.ble.conn.bean.CRPFlashLogStateInfo;

/**
 * Flash 日志监听
 */
public interface CRPFlashLogListener {

    void onFlashLogState(CRPFlashLogStateInfo info);

    void onFlashLogClearResult(int status);

    void onFlashLogGenerateResult(CRPFlashLogGenerateResult result);
}
