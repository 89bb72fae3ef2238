/*
 * Listener for display settings: auto-lock and brightness as raw bytes, plus supported and current
 * display feature lists.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.type.CRPDisplayFeature;

import java.util.List;

/**
 * 显示设置监听
 */
public interface CRPDisplayListener {

    void onAutoLock(byte autoLock);

    void onBrightness(byte brightness);

    void onSupportDisplayFeature(List<CRPDisplayFeature> list);

    void onDisplayFeature(List<CRPDisplayFeature> list);
}
