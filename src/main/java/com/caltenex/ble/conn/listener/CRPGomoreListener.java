/*
 * Listener for Gomore support and type, key saved state, EUID, and key-write result.
 */
package com.caltenex.ble.conn.listener;

/**
 * Gomore 算法监听
 */
public interface CRPGomoreListener {

    void onSupportGomore(boolean support, int type);

    void onSavedKey(boolean saved);

    void onEUID(String euid);

    void onWriteKeyResult(boolean success);
}
