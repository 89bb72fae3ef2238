package com.caltenex.recording;

/**
 * OnboardStorage is the pass-through default that only logs activation changes.
 */
public interface RecordingListener {

    /**
     * 激活时调用。
     */
    void onActivate();

    /**
     * 停用时调用。
     */
    void onDeactivate();

    /**
     * 处理录音流数据。
     *
     * @param data 录音流数据
     * @return 处理后的录音流数据
     */
    byte[] onRecordingStream(byte[] data);
}
