/*
 * Callback interface that delivers the Gomore algorithm version as a String.
 */
package com.caltenex.ble.conn.callback;

/**
 * Gomore 算法版本回调
 */
public interface CRPGomoreVersionCallback {

    void onGomoreVersion(String version);
}
