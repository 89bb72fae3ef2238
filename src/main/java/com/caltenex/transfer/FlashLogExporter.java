/*
 * Runs one flash-log export at a time as a process-wide singleton, with every step guarded by this
 * object's lock. start claims a shared resource through FlashLogNotifier, opens a .part file and
 * queues the start command. The BLE layer then feeds onStartResponse, onDataReceived,
 * onEndResponse and onErrorResponse into a state machine that appends chunks to the part file
 * until the announced size is reached. A successful end response renames the part file to its
 * final name; other outcomes either report an error at once or first move to ABORTING, send a stop
 * command and wait for the device to finish. One main-thread timeout, re-armed on each sign of
 * progress, bounds the waits, and reset returns all fields to idle and releases the resource.
 */
package com.caltenex.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.caltenex.logger.DeviceContext;
import com.caltenex.ble.conn.listener.CRPFlashLogExportListener;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.queue.QueueItem;
import com.caltenex.ble.log.BleLog;
import com.caltenex.command.FlashLogCommand;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FlashLogExporter {

    private static final String LOG_TAG = "FlashLog";
    /**
     * Inactivity limit re-armed by restartTimer during a normal export; if it expires, fail is
     * called with code 6.
     */
    private static final long ACK_TIMEOUT_MS = 30_000L;
    /**
     * Shorter limit used while ABORTING; each drained packet or ack pushes it out again, and
     * expiry reports the saved abort error.
     */
    private static final long ABORT_TIMEOUT_MS = 10_000L;

    private enum ExportState {
        IDLE,
        WAITING_START,
        RECEIVING,
        WAITING_END,
        /**
         * A stop was sent after a failure; incoming traffic is only drained until the device ends
         * or the abort timeout fires.
         */
        ABORTING
    }

    private ExportState state = ExportState.IDLE;
    private long expectedSize;
    private long receivedSize;
    private RandomAccessFile outputStream;
    private CRPFlashLogExportListener listener;
    private File partFile;
    private File finalFile;
    /**
     * Set when a stop is requested; if this happens before the start response, the stop is held
     * until onStartResponse sends it.
     */
    private boolean endPending;
    /**
     * Lets sendStopCommand queue the stop command at most once per session.
     */
    private boolean stopSent;
    /**
     * Set when the start write succeeds or the start response arrives; until then onAckReceived
     * does not arm the timer in WAITING_START.
     */
    private boolean startAcked;
    /**
     * Once the device's end response has arrived, fail reports straight away instead of aborting
     * and waiting for another end response.
     */
    private boolean endReceived;
    /**
     * Grows on each start; sessionId holds the current value, so a write callback from an earlier
     * session, or one arriving after reset set sessionId to 0, is ignored by isMatching.
     */
    private long sessionCounter;
    private long sessionId;
    /**
     * Snapshot taken by beginAbort, because the error is reported later, from onEndResponse or the
     * abort timeout, after more fields may have changed.
     */
    private int abortReason;
    private long abortExpectedSize;
    private long abortParam;
    private long abortReceived;
    /**
     * Uptime at which the pending timeout is due; 0 means none, so a posted task that runs after
     * cancelTimers returns early.
     */
    private long deadline;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = this::onTimeout;

    private static class InstanceHolder {
        private static final FlashLogExporter INSTANCE = new FlashLogExporter();
    }

    public static FlashLogExporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private FlashLogExporter() {
    }

    /**
     * A busy exporter, or a resource held elsewhere, gets error 1 without touching the running
     * session. No timeout is armed here; the first one starts when the start write succeeds.
     */
    public synchronized void start(CRPFlashLogExportListener listener) {
        if (state != ExportState.IDLE
                || !FlashLogNotifier.tryAcquire(FlashLogNotifier.ResourceKind.FLASH_LOG)) {
            if (listener != null) {
                listener.onError(1, 0, 0, 0);
            }
            return;
        }
        this.listener = listener;
        this.expectedSize = 0;
        this.receivedSize = 0;
        this.endPending = false;
        this.stopSent = false;
        this.startAcked = false;
        this.endReceived = false;
        // State is still IDLE here, so fail reports code 4 straight away and reset releases the
        // resource acquired above.
        if (!prepareOutput()) {
            fail(4, 0);
            return;
        }
        // The session value is captured in the callbacks so that a late write result from an
        // earlier session cannot act on this one.
        long session = ++sessionCounter;
        this.sessionId = session;
        state = ExportState.WAITING_START;
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(FlashLogCommand.buildExportStartCmd(),
                new QueueItem.WriteCallback() {
                    @Override
                    public void onSuccess() {
                        onStartWriteSuccess(session);
                    }

                    @Override
                    public void onFailure() {
                        onStartWriteFailure(session);
                    }
                });
    }

    public synchronized void onStartResponse(int status, long totalSize) {
        if (state != ExportState.WAITING_START) {
            BleLog.d(LOG_TAG + " ignore unexpected start response, state=" + state);
            return;
        }
        // Code 2 is reported directly by fail without a stop command; any other non-zero status
        // becomes code 3, which starts an abort.
        if (status == 1) {
            fail(2, 0);
            return;
        }
        if (status != 0) {
            fail(3, 0);
            return;
        }
        startAcked = true;
        expectedSize = totalSize;
        // A zero total skips RECEIVING: any data then fails with code 5, and only the end response
        // completes the export.
        state = totalSize == 0 ? ExportState.WAITING_END : ExportState.RECEIVING;
        // A stop requested while waiting for the start response is sent now, once the device has
        // accepted the export.
        if (endPending) {
            sendStopCommand();
        }
        restartTimer();
        if (listener != null) {
            listener.onExportStarting(expectedSize);
        }
    }

    public synchronized void onAckReceived() {
        // While aborting, acks only extend the abort timeout; in WAITING_START they count only
        // once the start was acknowledged.
        if (state == ExportState.ABORTING) {
            scheduleTimeout(ABORT_TIMEOUT_MS);
        } else if (state != ExportState.IDLE
                && (state != ExportState.WAITING_START || startAcked)) {
            restartTimer();
        }
    }

    public synchronized void requestStop() {
        // Repeated calls are ignored through endPending; before the start response the stop is
        // only recorded.
        if (state == ExportState.IDLE || state == ExportState.ABORTING || endPending) {
            return;
        }
        endPending = true;
        if (state != ExportState.WAITING_START) {
            sendStopCommand();
            restartTimer();
        }
    }

    /**
     * Code 7 always bypasses the abort path, so an active export is reset and reported at once
     * without a stop command; when idle, the FLASH_LOG resource is still released.
     */
    public synchronized void cancel() {
        if (state != ExportState.IDLE) {
            fail(7, 0);
        } else {
            FlashLogNotifier.release(FlashLogNotifier.ResourceKind.FLASH_LOG);
        }
    }

    public synchronized void onDataReceived(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (state == ExportState.ABORTING) {
            BleLog.d(LOG_TAG + " drain FDD6 data while aborting, length=" + data.length);
            scheduleTimeout(ABORT_TIMEOUT_MS);
            return;
        }
        if (state == ExportState.WAITING_START) {
            BleLog.e(LOG_TAG + " received FDD6 data before start response");
            fail(3, 0);
            return;
        }
        if (state == ExportState.WAITING_END) {
            BleLog.e(LOG_TAG + " received extra FDD6 data after expected length");
            fail(5, 0);
            return;
        }
        if (state != ExportState.RECEIVING) {
            BleLog.d(LOG_TAG + " ignore FDD6 data, state=" + state + ", length=" + data.length);
            return;
        }
        // Example: expectedSize 1000 and receivedSize 900, then a 200-byte chunk gives 1100 >
        // 1000, so nothing is written and fail is called with code 5.
        if (receivedSize + data.length > expectedSize) {
            fail(5, 0);
            return;
        }
        try {
            outputStream.write(data);
            receivedSize += data.length;
            // Reaching the exact size moves to WAITING_END, where any further data is an error.
            if (receivedSize == expectedSize) {
                state = ExportState.WAITING_END;
            }
            restartTimer();
            if (listener != null) {
                int progress = 100;
                if (expectedSize != 0) {
                    // Example: 250 of 1000 bytes gives 25; the product is computed in long, and
                    // the zero check keeps the division defined.
                    long p = receivedSize * 100L / expectedSize;
                    progress = (int) Math.min(100L, p);
                }
                listener.onExportProgress(receivedSize, expectedSize, progress);
            }
        } catch (IOException e) {
            BleLog.e(LOG_TAG + " write failed: " + e.getMessage());
            fail(4, 0);
        }
    }

    public synchronized void onEndResponse(int status, long partialTotal) {
        // In ABORTING the device has answered the stop, so the saved abort error is reported with
        // the device's partial total; while a stop is still held in WAITING_START, the end
        // response counts as a cancellation.
        if (state == ExportState.ABORTING) {
            endReceived = true;
            reportAbortError(partialTotal);
        } else if (state == ExportState.WAITING_START && endPending) {
            endReceived = true;
            cancelExport(partialTotal);
        } else if (state == ExportState.IDLE || state == ExportState.WAITING_START) {
            BleLog.d(LOG_TAG + " ignore unexpected end response, state=" + state);
        } else {
            endReceived = true;
            if (status == 1) {
                cancelExport(partialTotal);
            } else if (status == 2) {
                fail(8, partialTotal);
            } else if (status != 0) {
                fail(3, partialTotal);
            } else if (partialTotal != expectedSize || receivedSize != expectedSize) {
                fail(5, partialTotal);
            } else {
                finishExport();
            }
        }
    }

    public synchronized void onErrorResponse() {
        // Malformed responses while draining are only logged, so they do not end the abort early.
        if (state == ExportState.ABORTING) {
            BleLog.e(LOG_TAG + " ignore malformed response while draining abort");
            return;
        }
        if (state != ExportState.IDLE) {
            fail(3, 0);
        }
    }

    /**
     * Codes go straight to the listener after the end response, when idle or already aborting, or
     * for codes 2 and 7; any other code first stops the device and is reported when it answers or
     * the abort timeout fires.
     */
    private void fail(int code, long partialTotal) {
        if (endReceived || state == ExportState.IDLE || state == ExportState.ABORTING
                || code == 2
                || code == 7) {
            reportError(code, expectedSize, partialTotal, receivedSize);
        } else {
            beginAbort(code, partialTotal);
        }
    }

    private void cancelExport(long partialTotal) {
        // Listener and count are read before reset clears them, so the listener is called with the
        // object already IDLE.
        CRPFlashLogExportListener l = listener;
        long received = receivedSize;
        reset(true);
        if (l != null) {
            l.onExportCancelled(partialTotal, received);
        }
    }

    private void finishExport() {
        CRPFlashLogExportListener l = listener;
        File targetFile = finalFile;
        long total = expectedSize;
        closeOutput();
        // A failed rename reaches fail with endReceived true, so code 4 is reported without an
        // abort and reset deletes the part file.
        if (partFile == null || targetFile == null || !partFile.renameTo(targetFile)) {
            fail(4, 0);
            return;
        }
        // reset(false) skips deletion, leaving the renamed file in place.
        reset(false);
        if (l != null) {
            l.onExportCompleted(targetFile.getAbsolutePath(), total);
        }
    }

    private boolean prepareOutput() {
        try {
            File dir = new File(DeviceContext.getContext().getFilesDir(), "flash_log");
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            // Each export gets a timestamp-named file; data goes to the .part sibling and appears
            // under the final name only after a successful rename.
            String fileName = "flash_log_" + System.currentTimeMillis() + ".bin";
            finalFile = new File(dir, fileName);
            partFile = new File(dir, fileName + ".part");
            outputStream = new RandomAccessFile(partFile, "rw");
            // Truncates any existing file of the same name so the export starts empty.
            outputStream.setLength(0);
            return true;
        } catch (Exception e) {
            BleLog.e(LOG_TAG + " prepare output failed: " + e.getMessage());
            closeOutput();
            deletePartialFile();
            return false;
        }
    }

    private void closeOutput() {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
        // Clearing the field makes repeated calls no-ops; close errors are ignored.
        outputStream = null;
    }

    private void deletePartialFile() {
        if (partFile == null) {
            return;
        }
        if (partFile.exists() && !partFile.delete()) {
            BleLog.e(LOG_TAG + " failed to delete partial file: " + partFile.getAbsolutePath());
        }
    }

    private void sendStopCommand() {
        if (stopSent) {
            return;
        }
        stopSent = true;
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(FlashLogCommand.buildExportStopCmd());
    }

    /**
     * Saves the counters for the later report, discards the partial file right away and asks the
     * device to stop; stopSent prevents resending a stop that requestStop already sent.
     */
    private void beginAbort(int errorCode, long partialTotal) {
        abortReason = errorCode;
        abortExpectedSize = expectedSize;
        abortParam = partialTotal;
        abortReceived = receivedSize;
        closeOutput();
        deletePartialFile();
        state = ExportState.ABORTING;
        endPending = true;
        sendStopCommand();
        scheduleTimeout(ABORT_TIMEOUT_MS);
    }

    private void reportAbortError(long partialTotal) {
        reportError(abortReason, abortExpectedSize, partialTotal, abortReceived);
    }

    private void reportError(int code, long expected, long actualParam, long received) {
        CRPFlashLogExportListener l = listener;
        reset(true);
        if (l != null) {
            l.onError(code, expected, actualParam, received);
        }
    }

    /**
     * deletePart is false only after a successful rename. The resource is released last so that
     * the next start can acquire it.
     */
    private void reset(boolean deletePart) {
        cancelTimers();
        closeOutput();
        if (deletePart) {
            deletePartialFile();
        }
        state = ExportState.IDLE;
        listener = null;
        partFile = null;
        finalFile = null;
        expectedSize = 0;
        receivedSize = 0;
        endPending = false;
        stopSent = false;
        startAcked = false;
        sessionId = 0;
        endReceived = false;
        abortReason = 0;
        abortExpectedSize = 0;
        abortParam = 0;
        abortReceived = 0;
        FlashLogNotifier.release(FlashLogNotifier.ResourceKind.FLASH_LOG);
    }

    static boolean isMatching(long session, long currentSessionId) {
        // Session 0 never matches, because reset sets sessionId to 0 and counting starts at 1.
        return session != 0 && session == currentSessionId;
    }

    private void onStartWriteSuccess(long session) {
        // Takes the lock explicitly because it runs from the write callback, not from a
        // synchronized entry point.
        synchronized (this) {
            if (state != ExportState.WAITING_START || !isMatching(session, sessionId)) {
                return;
            }
            startAcked = true;
            restartTimer();
        }
    }

    private void onStartWriteFailure(long session) {
        synchronized (this) {
            if (state != ExportState.WAITING_START || !isMatching(session, sessionId)) {
                return;
            }
            // Code 9 is reported directly without a stop, since the start write itself failed.
            reportError(9, expectedSize, 0,
                    receivedSize);
        }
    }

    private void restartTimer() {
        scheduleTimeout(ACK_TIMEOUT_MS);
    }

    /**
     * Both the deadline and the posted task are replaced, so only the latest schedule fires.
     */
    private void scheduleTimeout(long timeoutMs) {
        deadline = SystemClock.uptimeMillis() + timeoutMs;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, timeoutMs);
    }

    private void onTimeout() {
        synchronized (this) {
            // The deadline check ignores a task that runs after cancelTimers or before a newer
            // deadline.
            if (state == ExportState.IDLE || deadline == 0
                    || SystemClock.uptimeMillis() < deadline) {
                return;
            }
            deadline = 0;
            if (state == ExportState.ABORTING) {
                // The abort was never answered, so the report carries the partial total saved by
                // beginAbort.
                reportAbortError(abortParam);
            } else {
                // fail with code 6 starts an abort unless the end response was already received.
                fail(6, 0);
            }
        }
    }

    private void cancelTimers() {
        deadline = 0;
        mainHandler.removeCallbacks(timeoutTask);
    }
}
