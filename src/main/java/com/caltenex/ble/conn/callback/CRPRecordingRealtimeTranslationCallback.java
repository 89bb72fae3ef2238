/*
 * Callback reporting real-time translation enablement together with an integer code.
 */
package com.caltenex.ble.conn.callback;

/**
 * 录音实时翻译回调
 */
public interface CRPRecordingRealtimeTranslationCallback {

    void onRecordingRealtimeTranslation(boolean enable, int code);
}
