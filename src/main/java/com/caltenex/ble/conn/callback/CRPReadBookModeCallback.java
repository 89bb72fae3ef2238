/*
 * Callback interface that delivers the reading mode as a CRPReadBookMode.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPReadBookMode;

/**
 * 阅读模式回调
 */
public interface CRPReadBookModeCallback {

    void onReadBookMode(CRPReadBookMode mode);
}
