/*
 * Callback interface reporting the bootloader state as one boolean flag.
 */
package com.caltenex.ble.conn.callback;

/**
 * BootLoader 状态回调
 */
public interface CRPBootLoaderCallback {

    void onBootLoaderState(boolean bootLoader);
}
