/*
 * Listener for firmware upgrade progress percent, completion, and integer error codes.
 */
package com.caltenex.ble.conn.listener;

/**
 * 固件升级监听
 */
public interface CRPOtaListener {

    void onProgress(int percent);

    void onCompleted();

    void onError(int code);
}
