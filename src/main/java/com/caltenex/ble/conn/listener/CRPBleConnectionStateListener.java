/*
 * Listener for connection state changes, given as one of four int constants.
 */
package com.caltenex.ble.conn.listener;

/**
 * 连接状态监听
 */
public interface CRPBleConnectionStateListener {

    int STATE_DISCONNECTED = 0;

    int STATE_CONNECTING = 1;

    int STATE_CONNECTED = 2;

    int STATE_DISCONNECTING = 3;

    void onConnectionStateChange(int state);
}
