/*
 * Listener for flash log export events: expected size at start, byte progress with percent,
 * completion with file path, cancellation, or an error.
 */
package com.caltenex.ble.conn.listener;

/**
 * Flash 日志导出监听
 */
public interface CRPFlashLogExportListener {

    void onExportStarting(long expectedSize);

    void onExportProgress(long received, long expected, int percent);

    void onExportCompleted(String path, long total);

    void onExportCancelled(long partialTotal, long received);

    /**
     * @param code 错误码 1-9
     */
    void onError(int code, long expected, long actualParam, long received);
}
