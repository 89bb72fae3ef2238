/*
 * Callback delivering two counters: data command count and setup command count.
 */
package com.caltenex.ble.conn.callback;

/**
 * 指令计数回调
 */
public interface CRPSendCmdCountCallback {

    void onSendCmdCount(int dataCount, int setupCount);
}
