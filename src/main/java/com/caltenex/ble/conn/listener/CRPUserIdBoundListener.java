/*
 * Callbacks that report three yes-or-no outcomes: bound state, authentication and deletion.
 */
package com.caltenex.ble.conn.listener;

/**
 * 用户绑定监听
 */
public interface CRPUserIdBoundListener {

    void onBoundState(boolean bound);

    void onAuthState(boolean success);

    void onDeleteState(boolean success);
}
