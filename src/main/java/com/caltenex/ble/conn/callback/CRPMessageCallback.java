/*
 * Callback delivering the supported message list as a raw byte array.
 */
package com.caltenex.ble.conn.callback;

/**
 * 消息推送回调
 */
public interface CRPMessageCallback {

    void onSupportMessageList(byte[] data);
}
