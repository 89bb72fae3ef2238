/*
 * Listener for recording: state changes, storage info, file name lists, delete results, transfer
 * state per file, stream switch state, raw stream bytes and changed recording limits as a config
 * object.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPRecordingConfigInfo;
import com.caltenex.ble.conn.bean.CRPRecordingStateInfo;
import com.caltenex.ble.conn.bean.CRPRecordingStorageInfo;

import java.util.List;

/**
 * 录音监听
 */
public interface CRPRecordingListener {

    void onRecordingStateChanged(CRPRecordingStateInfo info);

    void onRecordingStorageInfo(CRPRecordingStorageInfo info);

    void onRecordingFileList(List<String> fileNames);

    /**
     * @param fileName 删除全部时为 "ALL"
     */
    void onDeleteResult(boolean success, String fileName);

    void onTransState(boolean transferring, String fileName);

    void onStreamSwitchState(boolean enable);

    void onRecordingStream(byte[] data);

    void onRecordingLimitChanged(CRPRecordingConfigInfo info);
}
