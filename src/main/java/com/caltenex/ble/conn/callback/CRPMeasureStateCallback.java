/*
 * Callback interface passing the measuring state as one raw byte.
 */
package com.caltenex.ble.conn.callback;

/**
 * 测量状态回调
 */
public interface CRPMeasureStateCallback {

    void onMeasuring(byte state);
}
