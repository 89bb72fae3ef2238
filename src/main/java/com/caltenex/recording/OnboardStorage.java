/*
 * Stateless RecordingListener: the activation hooks only log, and onRecordingStream hands back the
 * very array it received, not a copy.
 */
package com.caltenex.recording;

import com.caltenex.ble.log.BleLog;

/**
 * 录音监听的默认实现：记录激活状态，录音流数据原样返回。
 */
public class OnboardStorage implements RecordingListener {

    private static final String TAG = "OnboardStorage";

    @Override
    public void onActivate() {
        BleLog.d(TAG + " onActivate");
    }

    @Override
    public void onDeactivate() {
        BleLog.d(TAG + " onDeactivate");
    }

    @Override
    public byte[] onRecordingStream(byte[] streamData) {
        return streamData;
    }
}
