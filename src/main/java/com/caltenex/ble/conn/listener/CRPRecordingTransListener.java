package com.caltenex.ble.conn.listener;

/**
 * 录音文件传输监听
 */
public interface CRPRecordingTransListener {

    void onTransStarting(String fileName);

    void onTransProgress(String fileName, int percent);

    void onTransCompleted(String fileName, String filePath);

    /**
     * @param code 1 文件不存在，2 设备报告失败，3 忙、读写失败或超时，4 已取消
     */
    void onError(String fileName, int code);
}
