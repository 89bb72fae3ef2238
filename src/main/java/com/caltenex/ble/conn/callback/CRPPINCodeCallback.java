/*
 * Callback with three PIN code results: whether set, send outcome and delete outcome.
 */
package com.caltenex.ble.conn.callback;

/**
 * PIN 码回调
 */
public interface CRPPINCodeCallback {

    void onPINCodeState(boolean set);

    void onPINCodeSentResult(boolean success);

    void onDeletePINCodeResult(boolean success);
}
