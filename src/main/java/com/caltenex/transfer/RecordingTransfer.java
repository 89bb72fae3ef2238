/*
 * Downloads one named recording file from the device into the app's recording directory, one file
 * at a time, as a process-wide singleton guarded by this object's lock. startDownload claims a
 * shared resource, opens the output file and asks for the file size. Each size response,
 * packet-info response and data chunk from the BLE layer then drives the next step: a request for
 * at most 4 KiB at the current offset, writing the bytes while updating a running checksum, and
 * after the last byte sending that checksum for the device to verify. The end response completes
 * or fails the download. Errors, timeouts and cancel move to DRAINING, which tells the device to
 * end the transfer, swallows late traffic and reports the error once the device answers or a drain
 * timeout fires.
 */
package com.caltenex.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.caltenex.logger.DeviceContext;
import com.caltenex.ble.conn.listener.CRPRecordingTransListener;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.log.BleLog;
import com.caltenex.command.RecordingCommand;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class RecordingTransfer {

    private static final String TAG = "Recording";
    /**
     * Upper bound for one requested chunk; the last chunk is shorter when fewer bytes remain.
     */
    private static final int MAX_CHUNK_SIZE = 4 * 1024;
    /**
     * Limit between steps in QUERYING_SIZE and TRANSFERRING, re-armed on every request and
     * accepted response.
     */
    private static final long ACK_TIMEOUT_MS = 30_000L;
    /**
     * Limit for DRAINING; each drained message extends it, and expiry reports the stored error
     * without waiting further.
     */
    private static final long ABORT_TIMEOUT_MS = 10_000L;
    private enum TransferState {
        IDLE,
        QUERYING_SIZE,
        TRANSFERRING,
        DRAINING
    }

    private TransferState state = TransferState.IDLE;
    private String fileName;
    private long totalSize;
    private long receivedBytes;
    private RandomAccessFile outputStream;
    private CRPRecordingTransListener listener;
    /**
     * Set by startDrain; makes the regular handlers drop anything that arrives for the abandoned
     * transfer.
     */
    private boolean cancelled;
    /**
     * Checksum over every byte written so far, updated by ChecksumUpdater and sent by sendCrc once
     * the file is complete.
     */
    private int runningCrc;

    /**
     * chunkSize is the size last requested; packetSize is what the device announced for that
     * request, and packetReceived counts the bytes written toward it.
     */
    private int chunkSize;
    private int packetSize;
    private int packetReceived;

    /**
     * crcSent means the checksum went out and only the end response is expected;
     * awaitingPacketInfo means a chunk was requested and its packet info has not yet been
     * accepted.
     */
    private boolean crcSent;
    private boolean awaitingPacketInfo;

    /**
     * Stashed by startDrain, which also nulls listener so no progress or completion reaches it;
     * notifyDrainFinished copies them out before reset clears them.
     */
    private CRPRecordingTransListener drainListener;
    private String drainFileName;
    private int errorCode;
    /**
     * Uptime deadlines for the two timers; 0 means disarmed, and the timeout handlers compare
     * against these so a superseded posted task does nothing.
     */
    private long inactivityDeadline;
    private long drainDeadline;

    private final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
    private final Runnable inactivityTask = this::onInactivityTimeout;
    private void closeOutput() {
        if (outputStream != null) {
            try { outputStream.close(); } catch (IOException ignored) {}
            outputStream = null;
        }
    }

    private void cancelDrainTimer() {
        drainDeadline = 0;
        mainHandler.removeCallbacks(drainTimeoutTask);
    }

    /**
     * Clamps a chunk to both the file's remaining bytes and the current packet's remaining bytes,
     * and gives 0 until packet info is accepted. Example: totalSize 10000, receivedBytes 9692,
     * packetSize 1808, packetReceived 1500, 500 bytes in gives min(500, 308, 308) = 308.
     */
    private int writableLength(int received) {
        if (received <= 0 || packetSize <= 0) {
            return 0;
        }
        long writableByTotal = totalSize - receivedBytes;
        long writableByPacket = packetSize - packetReceived;
        long writable = Math.min(received, Math.min(writableByTotal, writableByPacket));
        return (int) Math.max(0, writable);
    }

    private RecordingTransfer() {
    }

    private static class InstanceHolder {
        static final RecordingTransfer INSTANCE = new RecordingTransfer();
    }

    public static RecordingTransfer getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * A busy transfer, or a resource held elsewhere, gets error 3 without disturbing the running
     * transfer.
     */
    public synchronized void startDownload(String fileName, CRPRecordingTransListener listener) {
        if (state != TransferState.IDLE) {
            BleLog.e(TAG + " startDownload: busy, current state=" + state);
            if (listener != null) {
                listener.onError(fileName, 3);
            }
            return;
        }
        if (!FlashLogNotifier.tryAcquire(FlashLogNotifier.ResourceKind.RECORDING_FILE)) {
            BleLog.e(TAG + " startDownload: FDD6 is busy");
            if (listener != null) {
                listener.onError(fileName, 3);
            }
            return;
        }
        this.fileName = fileName;
        this.listener = listener;
        this.totalSize = 0;
        this.receivedBytes = 0;
        this.cancelled = false;
        // initial CRC value
        this.runningCrc = 64986;
        this.crcSent = false;
        this.chunkSize = 0;
        this.packetSize = 0;
        this.packetReceived = 0;
        this.awaitingPacketInfo = false;
        this.state = TransferState.QUERYING_SIZE;

        // The listener is saved before reset clears it, and reset also releases the resource
        // acquired above.
        if (!prepareOutputFile(fileName)) {
            CRPRecordingTransListener failedListener = this.listener;
            reset();
            if (failedListener != null) {
                failedListener.onError(fileName, 3);
            }
            return;
        }

        BleLog.i(TAG + " startDownload: " + fileName);
        byte[] cmd = RecordingCommand.buildFileSizeQueryCmd(fileName);
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(cmd);
        armInactivityTimer();
    }


    public synchronized void onFileSizeReceived(long fileSize, String fileName) {
        // During DRAINING every kind of response only extends the drain timeout.
        if (state == TransferState.DRAINING) {
            armDrainTimer();
            BleLog.d(TAG + " onFileSizeReceived: drain stale response, filename=" + fileName);
            return;
        }
        if (state != TransferState.QUERYING_SIZE || cancelled) {
            BleLog.e(TAG + " onFileSizeReceived: ignore stale response, state=" + state
                    + ", cancelled=" + cancelled + ", filename=" + fileName);
            return;
        }
        // A response naming another file is ignored and leaves the timer running, so a missing
        // answer still times out.
        if (!TextUtils.equals(fileName, this.fileName)) {
            BleLog.e(TAG + " onFileSizeReceived: filename mismatch, expected=" + this.fileName
                    + ", got=" + fileName);
            return;
        }
        // both values mean the file does not exist on the device
        if (fileSize == -1 || fileSize == 4294967295L) {
            BleLog.e(TAG + " onFileSizeReceived: file not found, filename=" + fileName);
            // No drain here: failWith reports error 1 and resets directly, without sending an end
            // command.
            failWith(1);
            return;
        }
        // A size of 0 makes requestNextChunk send the checksum at once, with no data requested.
        this.totalSize = fileSize;
        this.state = TransferState.TRANSFERRING;
        armInactivityTimer();

        BleLog.i(TAG + " onFileSizeReceived: filename=" + fileName + ", size=" + fileSize);

        if (this.listener != null) {
            this.listener.onTransStarting(fileName);
        }

        requestNextChunk();
    }


    private void requestNextChunk() {
        // Does nothing after a cancel or once the checksum is out, so a late call cannot start a
        // new request.
        if (state != TransferState.TRANSFERRING || cancelled || crcSent) {
            return;
        }
        long remaining = totalSize - receivedBytes;
        if (remaining <= 0) {
            sendCrc(runningCrc, fileName);
            return;
        }
        // Example: 10000 bytes total and 8192 received leaves 1808, so chunkSize is 1808; with
        // 5000 remaining it would be 4096.
        chunkSize = (int) Math.min(MAX_CHUNK_SIZE, remaining);
        packetSize = 0;
        packetReceived = 0;
        // Clearing the packet counters makes writableLength return 0, so data is discarded until
        // packet info for this request is accepted.
        awaitingPacketInfo = true;

        // The request names the current offset, so chunks are written in file order.
        byte[] cmd = RecordingCommand.buildRequestDataCmd((int) receivedBytes, chunkSize, fileName);
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(cmd);
        armInactivityTimer();
    }


    public synchronized void onDataPacketInfoReceived(int dataSize, String fileName) {
        if (state == TransferState.DRAINING) {
            armDrainTimer();
            BleLog.d(TAG + " onDataPacketInfoReceived: drain stale response, filename=" + fileName);
            return;
        }
        if (state != TransferState.TRANSFERRING || cancelled || crcSent) {
            BleLog.e(TAG + " onDataPacketInfoReceived: ignore stale response, state=" + state
                    + ", cancelled=" + cancelled + ", crcSent=" + crcSent);
            return;
        }
        if (!TextUtils.equals(fileName, this.fileName)) {
            BleLog.e(TAG + " onDataPacketInfoReceived: filename mismatch");
            return;
        }
        if (!awaitingPacketInfo) {
            BleLog.e(TAG + " onDataPacketInfoReceived: unexpected packet info, dataSize=" + dataSize);
            return;
        }
        BleLog.d(TAG + " onDataPacketInfoReceived: dataSize=" + dataSize);
        // A non-positive size cannot be met, so the transfer is abandoned through startDrain with
        // code 3.
        if (dataSize <= 0) {
            BleLog.e(TAG + " onDataPacketInfoReceived: invalid dataSize=" + dataSize);
            startDrain(3);
            return;
        }
        long remainingBytes = totalSize - receivedBytes;
        // Example: chunkSize 4096 with 1808 bytes remaining expects 1808; any other size is logged
        // and ignored, and the timer expires if no matching info arrives.
        int expectedSize = (int) Math.min(this.chunkSize, remainingBytes);
        if (dataSize != expectedSize) {
            BleLog.e(TAG + " onDataPacketInfoReceived: ignore mismatched packet info, dataSize="
                    + dataSize + ", expected=" + expectedSize + ", remaining=" + remainingBytes);
            return;
        }
        this.packetSize = dataSize;
        this.packetReceived = 0;
        this.awaitingPacketInfo = false;
        armInactivityTimer();
    }


    public synchronized void onDataReceived(byte[] data) {
        if (state == TransferState.DRAINING) {
            // Drained data extends the drain timeout only when it is non-empty.
            if (data != null && data.length > 0) {
                BleLog.d(TAG + " onDataReceived: drain cancelled transfer data, length=" + data.length);
                armDrainTimer();
            }
            return;
        }
        if (state != TransferState.TRANSFERRING || cancelled || crcSent) {
            BleLog.e(TAG + " onDataReceived: ignore data, state=" + state
                    + ", cancelled=" + cancelled + ", crcSent=" + crcSent);
            return;
        }

        try {
            if (outputStream != null && data != null) {
                // Bytes beyond the announced packet or the file size are cut off, and only the
                // written part enters the checksum.
                int writableLength = writableLength(data.length);
                if (writableLength <= 0) {
                    BleLog.e(TAG + " onDataReceived: discard unexpected data, length=" + data.length
                            + ", received=" + receivedBytes + ", total=" + totalSize
                            + ", packet=" + packetReceived + "/" + packetSize);
                    return;
                }
                outputStream.write(data, 0, writableLength);
                // A full chunk is checksummed in place and a trimmed one through a copy of the
                // written prefix, so checksum and file cover the same bytes.
                if (writableLength == data.length) {
                    runningCrc = ChecksumUpdater.update(data, runningCrc);
                } else {
                    runningCrc = ChecksumUpdater.update(
                            Arrays.copyOf(data, writableLength), runningCrc);
                    BleLog.e(TAG + " onDataReceived: trim extra data, length=" + data.length
                            + ", writable=" + writableLength);
                }
                receivedBytes += writableLength;
                packetReceived += writableLength;
                armInactivityTimer();

                // Example: 2048 of 8192 bytes gives 25; computed in long, capped at 100, and 0
                // when the total is 0.
                int progress = totalSize > 0 ? (int) Math.min(100, receivedBytes * 100 / totalSize) : 0;
                BleLog.i(TAG + " onDataReceived: received=" + receivedBytes
                        + ", total=" + totalSize + ", percent=" + progress + "%");
                if (this.listener != null) {
                    this.listener.onTransProgress(fileName, progress);
                }
            }

            // A listener that calls cancel from onTransProgress re-enters through the held lock
            // and sets cancelled, so no further request follows.
            if (cancelled) {
                BleLog.d(TAG + " onDataReceived: cancelled");
                return;
            }

            // Only a completed packet triggers the next step: another request while bytes remain,
            // otherwise the checksum.
            if (packetSize > 0 && packetReceived >= packetSize) {
                packetSize = 0;
                packetReceived = 0;

                if (receivedBytes < totalSize) {
                    requestNextChunk();
                } else {
                    sendCrc(runningCrc, fileName);
                }
            }
        } catch (IOException e) {
            BleLog.e(TAG + " onDataReceived: write error, " + e.getMessage());
            // A write failure abandons the transfer with code 3.
            startDrain(3);
        }
    }


    private void sendCrc(int crcCode, String fileName) {
        if (!TextUtils.equals(fileName, this.fileName)) {
            BleLog.e(TAG + " sendCRCResult: filename mismatch");
            return;
        }
        // Sends the checksum at most once per transfer; crcSent then blocks further packet info
        // and data.
        if (state != TransferState.TRANSFERRING || crcSent) {
            return;
        }
        crcSent = true;
        awaitingPacketInfo = false;
        BleLog.i(TAG + " sendCRCResult: crcCode=" + crcCode + ", filename=" + fileName);
        byte[] cmd = RecordingCommand.buildVerifyCrcCmd(crcCode, fileName);
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(cmd);
        armInactivityTimer();
    }

    public synchronized void onTransEndResponse(boolean success, String fileName) {
        BleLog.i(TAG + " onTransEndResponse: success=" + success + ", filename=" + fileName);

        // While draining, a matching end response answers the end command and reports the stored
        // error; a mismatched one only extends the drain timeout.
        if (state == TransferState.DRAINING) {
            if (TextUtils.equals(fileName, this.fileName)) {
                BleLog.i(TAG + " onTransEndResponse: finish draining " + fileName);
                notifyDrainFinished();
            } else {
                BleLog.e(TAG + " onTransEndResponse: ignore draining filename mismatch, expected="
                        + this.fileName + ", got=" + fileName);
                armDrainTimer();
            }
            return;
        }

        // Outside draining, an end response counts only after the checksum was sent.
        if (state != TransferState.TRANSFERRING || !crcSent) {
            BleLog.e(TAG + " onTransEndResponse: ignore stale response, state=" + state
                    + ", crcSent=" + crcSent + ", filename=" + fileName);
            return;
        }

        if (!TextUtils.equals(fileName, this.fileName)) {
            BleLog.e(TAG + " onTransEndResponse: filename mismatch, expected="
                    + this.fileName + ", got=" + fileName);
            return;
        }
        // Built before reset clears the name; it names the same recording directory and file that
        // prepareOutputFile opened.
        String filePath = filePath(fileName);

        closeOutput();

        // Listener and name are copied because reset clears them; the callback runs with the
        // object already idle.
        CRPRecordingTransListener l = this.listener;
        String name = this.fileName;
        reset();

        if (l != null) {
            if (success) {
                l.onTransCompleted(name, filePath);
            } else {
                l.onError(name, 2);
            }
        }
    }

    public synchronized void cancel() {
        // Cancelling goes through DRAINING with code 4, so the listener hears the error only after
        // the device answers or the drain timeout fires; calls while draining do nothing.
        if (state == TransferState.IDLE || state == TransferState.DRAINING) {
            return;
        }
        BleLog.i(TAG + " cancel: " + fileName);
        startDrain(4);
    }

    public synchronized void release() {
        // When idle this only frees the resource, when draining it ends the drain now with the
        // stored error, and otherwise it reports code 3 at once without telling the device.
        if (state == TransferState.IDLE) {
            FlashLogNotifier.release(FlashLogNotifier.ResourceKind.RECORDING_FILE);
            return;
        }
        if (state == TransferState.DRAINING) {
            notifyDrainFinished();
            return;
        }
        failWith(3);
    }

    /**
     * Reports immediately, without draining or sending an end command to the device.
     */
    private void failWith(int errorCode) {
        CRPRecordingTransListener l = this.listener;
        String name = this.fileName;
        closeOutput();
        reset();
        if (l != null) {
            l.onError(name, errorCode);
        }
    }

    /**
     * Returns every field to its start value, including the initial checksum value, and releases
     * the resource last so a new download can claim it.
     */
    private void reset() {
        cancelDrainTimer();
        cancelInactivityTimer();
        state = TransferState.IDLE;
        fileName = null;
        totalSize = 0;
        receivedBytes = 0;
        listener = null;
        cancelled = false;
        runningCrc = 64986;
        crcSent = false;
        chunkSize = 0;
        packetSize = 0;
        packetReceived = 0;
        awaitingPacketInfo = false;
        drainListener = null;
        drainFileName = null;
        errorCode = 0;
        FlashLogNotifier.release(FlashLogNotifier.ResourceKind.RECORDING_FILE);
    }

    private String filePath(String fileName) {
        return DeviceContext.getContext().getFilesDir() + "/recording/" + fileName;
    }

    private boolean prepareOutputFile(String fileName) {
        try {
            File dir = new File(DeviceContext.getContext().getFilesDir(), "recording");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, fileName);
            // Rejects names that resolve outside the recording directory, such as ones with ../
            // segments, before the output file is opened.
            if (!isInsideDir(dir, file)) {
                BleLog.e(TAG + " prepareOutputFile: file name outside recording dir, filename="
                        + fileName);
                return false;
            }
            outputStream = new RandomAccessFile(file, "rw");
            // Truncates an existing file of the same name so a new download starts empty.
            outputStream.setLength(0);
            return true;
        } catch (Exception e) {
            BleLog.e(TAG + " prepareOutputFile error: " + e.getMessage());
            return false;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling such as recording2 from passing the prefix test,
        // and the directory itself fails too, since its canonical path lacks the separator.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void armInactivityTimer() {
        inactivityDeadline = SystemClock.uptimeMillis() + ACK_TIMEOUT_MS;
        mainHandler.removeCallbacks(inactivityTask);
        mainHandler.postDelayed(inactivityTask, ACK_TIMEOUT_MS);
    }

    private void armDrainTimer() {
        drainDeadline = SystemClock.uptimeMillis() + ABORT_TIMEOUT_MS;
        mainHandler.removeCallbacks(drainTimeoutTask);
        mainHandler.postDelayed(drainTimeoutTask, ABORT_TIMEOUT_MS);
    }

    private void cancelInactivityTimer() {
        inactivityDeadline = 0;
        mainHandler.removeCallbacks(inactivityTask);
    }

    private void onInactivityTimeout() {
        synchronized (this) {
            // Only the query and transfer phases time out here; DRAINING has its own timer.
            if (state != TransferState.QUERYING_SIZE && state != TransferState.TRANSFERRING) {
                return;
            }
            // A task that runs before the current deadline was superseded by a newer arm and is
            // ignored.
            if (SystemClock.uptimeMillis() < inactivityDeadline) {
                return;
            }
            inactivityDeadline = 0;
            BleLog.e(TAG + " transfer inactivity timeout, state=" + state
                    + ", filename=" + fileName);
            // Expiry abandons the transfer with code 3 through DRAINING.
            startDrain(3);
        }
    }

    /**
     * Although declared after the methods, this is initialized with the other instance fields
     * during construction, before any timer can be armed.
     */
    private final Runnable drainTimeoutTask = this::onDrainTimeout;

    private void onDrainTimeout() {
        synchronized (this) {
            if (state != TransferState.DRAINING) {
                return;
            }
            // Stale tasks are ignored; on expiry the wait for the device ends and the stored error
            // is reported.
            if (SystemClock.uptimeMillis() < drainDeadline) {
                return;
            }
            drainDeadline = 0;
            notifyDrainFinished();
        }
    }

    /**
     * Moves the listener aside so progress and completion callbacks stop, closes the output file
     * without deleting it, and tells the device to end the transfer unless the name is empty.
     */
    private void startDrain(int errorCode) {
        if (state == TransferState.IDLE || state == TransferState.DRAINING) {
            return;
        }
        drainListener = listener;
        drainFileName = fileName;
        this.errorCode = errorCode;
        listener = null;
        cancelled = true;
        awaitingPacketInfo = false;

        cancelInactivityTimer();
        closeOutput();
        state = TransferState.DRAINING;
        if (!TextUtils.isEmpty(fileName)) {
            byte[] cmd = RecordingCommand.buildTransEndCmd(false, fileName);
            BleWriteCharacteristicProxy.getInstance().insertBleMessage(cmd);
        }
        armDrainTimer();
    }

    /**
     * reset clears the stash, so it is copied first, and the listener hears the stored code once
     * the object is idle.
     */
    private void notifyDrainFinished() {
        CRPRecordingTransListener l = drainListener;
        String name = drainFileName;
        int code = errorCode;
        reset();
        if (l != null) {
            l.onError(name, code);
        }
    }
}
