package com.caltenex.recording;

import com.caltenex.ble.conn.bean.CRPRecordingStateInfo;
import com.caltenex.ble.conn.listener.CRPRecordingTransListener;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.RecordingCommand;
import com.caltenex.parser.RecordingParser;
import com.caltenex.transfer.RecordingTransfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stream-only recording manager.
 *
 * Core design:
 * 1. Continuously buffers streamed audio, but local segments are only persisted after the session start timestamp arrives.
 * 2. Queries NAND file mapping only when offline download is explicitly requested.
 * 3. Downloads NAND files sequentially, one at a time.
 * 4. Merges NAND files plus local segments into the final file only after all downloads finish.
 */
public class RecordingStreamManager implements RecordingListener {

    /**
     * Prefix added to every log line written by this class.
     */
    private static final String LOG_TAG = "StreamOnly";

    /** Local segment store plus merge logic. */
    private SegmentManager segmentStore = new SegmentManager();
    /** Controller started on activation and stopped on deactivation. */
    private HeartbeatController recordingStore = new HeartbeatController();

    /** Session start timestamp from the recording state, used to filter local writes. */
    private long recordingStartTime;
    /** Content start timestamp from the recording state. */
    private long contentStartTime;
    /** Extra stream buffering that has not been persisted yet, flushed once the timestamp becomes valid. */
    private final List<StreamChunk> pendingChunks = new ArrayList<>();
    private final List<CRPRecordingTransListener> listeners = new ArrayList<>();
    /** Download progress that has already been reported for the current request. */
    private int downloadProgress;
    private String currentFilename;
    /** Timestamp parsed from the requested filename, used for merging. */
    private long mergeTimestamp;
    /**
     * File mapping returned by the query command, so downloads can be driven
     * sequentially one file at a time.
     */
    private List<RecordingParser.RecordingFileEntry> nandFiles;
    /** Next file index to download. */
    private int nextFileIndex;
    private int activeRequestCount;
    private PendingMerge pendingMerge;

    /** Whether a download request is still in progress. */
    private boolean hasActiveWork() {
        // A request counts as active while any of these is set, so clearState() must reset all
        // three for the manager to accept a new file.
        return !listeners.isEmpty() || currentFilename != null || nandFiles != null;
    }

    /**
     * Ends one joiner's replay. Only when the last joiner finishes does a parked result get
     * delivered. It is delivered after leaving the lock, so listeners may call back into this
     * manager.
     */
    private void releaseRequest() {
        PendingMerge pending;
        synchronized (this) {
            if (activeRequestCount > 0) {
                activeRequestCount--;
            }
            if (activeRequestCount != 0 || pendingMerge == null) {
                return;
            }
            pending = pendingMerge;
            clearState();
        }
        notifyMergeResult(pending);
    }

    /** Clears internal state so the manager returns to its idle state. */
    private void resetLocked() {
        synchronized (this) {
            clearState();
        }
    }

    /**
     * Callers must hold the monitor. This leaves pendingChunks and both session timestamps
     * untouched, so stream buffering survives the end of a download request.
     */
    private void clearState() {
        listeners.clear();
        currentFilename = null;
        mergeTimestamp = 0;
        nandFiles = null;
        nextFileIndex = 0;
        downloadProgress = 0;
        activeRequestCount = 0;
        pendingMerge = null;
    }

    /**
     * Listeners are always notified from a snapshot taken under the lock, never from the live
     * list.
     */
    private List<CRPRecordingTransListener> copyListeners() {
        return new ArrayList<>(listeners);
    }

    public SegmentManager getSegmentStore() {
        return segmentStore;
    }

    /**
     * Receives streamed audio data.
     *
     * The first 4 bytes carry the timestamp; the remaining payload is buffered in memory
     * and written to the segment store only after the valid start timestamp arrives.
     * Returns the payload without the timestamp.
     */
    @Override
    public byte[] onRecordingStream(byte[] data) {
        // Input shorter than the 4-byte timestamp is returned as is and is neither buffered nor
        // stored.
        if (data == null || data.length < 4) {
            return data;
        }
        byte[] timeBytes = new byte[4];
        System.arraycopy(data, 0, timeBytes, 0, 4);
        long longTime = ByteUtils.fourBytes2long(timeBytes);
        // The mask keeps the timestamp in the unsigned 32-bit range. Bytes FF FF FF FF give
        // 4294967295, never -1.
        long timestamp = longTime & 0xFFFFFFFFL;

        // Copy the payload that follows the 4-byte timestamp.
        byte[] frame = new byte[data.length - 4];
        System.arraycopy(data, 4, frame, 0, frame.length);

        // Until a positive session start is known, chunks are held in arrival order and written
        // later by flushBuffer().
        if (recordingStartTime > 0) {
            segmentStore.appendStreamData(recordingStartTime, timestamp, frame);
        } else {
            pendingChunks.add(new StreamChunk(timestamp, frame));
        }
        return frame;
    }

    /**
     * Starts downloading the next NAND file in the list.
     *
     * File timestamps are taken directly from the file mapping entries.
     */
    private void startNextDownload() {
        // The list, index, timestamp and entry are read under the lock. The merge and the transfer
        // call then run outside it.
        final boolean finished;
        final int position;
        final int count;
        final long timestamp;
        final RecordingParser.RecordingFileEntry current;
        synchronized (this) {
            if (!hasActiveWork() || nandFiles == null) {
                return;
            }
            finished = nextFileIndex >= nandFiles.size();
            position = nextFileIndex;
            count = nandFiles.size();
            timestamp = mergeTimestamp;
            current = finished ? null : nandFiles.get(nextFileIndex);
        }

        if (finished) {
            BleLog.i(LOG_TAG + " all downloads complete, starting merge");
            // All NAND files are done. A null merge result here is reported as error 3, unlike
            // error 1 on the empty-list path.
            String filePath = segmentStore.mergeSegments(timestamp);
            if (filePath != null) {
                finishWithFile(filePath);
            } else {
                finishWithError(3);
            }
            return;
        }

        RecordingTransfer.getInstance().startDownload(current.path, new CRPRecordingTransListener() {
            @Override
            public void onTransStarting(String filename) {
                BleLog.d(LOG_TAG + " download starting ("
                        + (position + 1) + "/" + count + "): " + filename);
            }

            @Override
            public void onTransProgress(String filename, int progress) {
                // Per-file progress is scaled across all files. With 3 files and the second
                // (position 1) at 50, this gives (100 + 50) / 3 = 50.
                int overall = (position * 100 + progress) / count;
                reportProgress(overall);
            }

            @Override
            public void onTransCompleted(String filename, String path) {
                BleLog.d(LOG_TAG + " download completed ("
                        + (position + 1) + "/" + count + "): " + path);
                synchronized (RecordingStreamManager.this) {
                    // The request may have been reset while this transfer ran. A late completion
                    // then records nothing and starts no further download.
                    if (!hasActiveWork()) {
                        return;
                    }
                    segmentStore.addOfflineSegment(
                            mergeTimestamp,
                            current.start,
                            current.end,
                            path);
                    // The index advances only after the segment is registered, so the recursive
                    // call below picks the next entry.
                    nextFileIndex++;
                }
                // continue with the next file
                startNextDownload();
            }

            @Override
            public void onError(String filename, int errorCode) {
                BleLog.e(LOG_TAG + " download error ("
                        + (position + 1) + "/" + count + "): " + filename + ", code=" + errorCode);
                // One failed file aborts the whole chain. Later files are not attempted and no
                // merge happens.
                finishWithError(errorCode);
            }
        });
    }

    /** Flushes buffered stream audio once the valid session timestamp becomes available. */
    private void flushBuffer() {
        if (recordingStartTime <= 0 || pendingChunks.isEmpty()) {
            return;
        }
        BleLog.d(LOG_TAG + " flushBuffer: flushing " + pendingChunks.size() + " pending chunks");
        // Chunks are written in the order they arrived, all with the same session start.
        for (StreamChunk chunk : pendingChunks) {
            segmentStore.appendStreamData(recordingStartTime, chunk.timestamp, chunk.data);
        }
        pendingChunks.clear();
    }

    /** Returns the controller started on activation. */
    public HeartbeatController getRecordingStore() {
        return recordingStore;
    }

    @Override
    public void onActivate() {
        recordingStore.start();
        BleLog.d(LOG_TAG + " onActivate");
    }

    @Override
    public void onDeactivate() {
        recordingStore.stop();
        // Clears any request in progress without notifying its listeners, then drops stream audio
        // that was never persisted.
        resetLocked();
        pendingChunks.clear();
        BleLog.d(LOG_TAG + " onDeactivate");
    }

    /** Receives device state broadcasts used to capture the session timestamps needed by stream segments. */
    public void onRecordingStateChanged(CRPRecordingStateInfo stateInfo) {
        if (stateInfo == null) {
            return;
        }
        // Each broadcast overwrites the session start. A zero or negative value sends later stream
        // chunks back to the buffer.
        this.recordingStartTime = stateInfo.getStartTimestamp();
        this.contentStartTime = stateInfo.getContentStart();
        flushBuffer();
        BleLog.d(LOG_TAG + " onRecordingStateChanged: sessionStart=" + recordingStartTime
                + ", contentStart=" + contentStartTime);
    }

    /** Reports the overall download progress to all listeners. */
    private void reportProgress(int progress) {
        final String progressFilename;
        final List<CRPRecordingTransListener> progressListeners;
        synchronized (this) {
            // Once a result is parked, progress stops, so no listener sees progress after the
            // final outcome is fixed.
            if (!hasActiveWork() || currentFilename == null || pendingMerge != null) {
                return;
            }
            downloadProgress = progress;
            progressFilename = currentFilename;
            progressListeners = copyListeners();
        }
        for (CRPRecordingTransListener progressListener : progressListeners) {
            progressListener.onTransProgress(progressFilename, progress);
        }
    }

    /**
     * Starts the active file download path for the target file.
     *
     * Offline NAND downloads are serialized: only one query/download chain runs at a time.
     * Requests for the same file join it, requests for another file fail fast.
     */
    public void downloadAndMerge(String filename, CRPRecordingTransListener listener) {
        if (listener == null) {
            BleLog.e(LOG_TAG + " downloadAndMerge: listener is null");
            return;
        }
        // A blank name is rejected with error 1. A null listener is only logged, because there is
        // no one to report to.
        if (filename == null || filename.trim().length() == 0) {
            BleLog.e(LOG_TAG + " downloadAndMerge: filename is empty");
            listener.onError(filename, 1);
            return;
        }

        final List<CRPRecordingTransListener> startingListeners;
        String currentFilenameSnapshot = null;
        int currentProgress = 0;
        boolean start = false;
        boolean duplicate = false;
        boolean busy = false;
        synchronized (this) {
            // Idle: this caller owns a new request. The parser is reset and the mapping query is
            // sent after the lock is released.
            if (!hasActiveWork()) {
                addListener(listener);
                currentFilename = filename;
                downloadProgress = 0;
                RecordingParser.reset();
                start = true;
                startingListeners = copyListeners();
            } else if (isSameFilename(currentFilename, filename)) {
                // The same listener asking again gets no callback at all.
                if (!addListener(listener)) {
                    duplicate = true;
                    startingListeners = null;
                } else {
                    // The count holds back any finish while this joiner replays start and
                    // progress, so it never sees the result before its own start callback.
                    activeRequestCount++;
                    if (pendingMerge != null) {
                        // A result already parked is rebuilt with the new listener list so the
                        // joiner also receives it.
                        pendingMerge = pendingMerge.withListeners(copyListeners());
                    }
                    start = true;
                    currentFilenameSnapshot = filename;
                    currentProgress = downloadProgress;
                    startingListeners = null;
                }
            } else {
                busy = true;
                currentFilenameSnapshot = currentFilename;
                startingListeners = null;
            }
        }
        if (duplicate) {
            BleLog.d(LOG_TAG + " downloadAndMerge: duplicate listener ignored, filename=" + filename);
            return;
        }
        // A fresh start leaves the snapshot null, so a non-null snapshot marks the join branch.
        if (start && currentFilenameSnapshot != null) {
            BleLog.d(LOG_TAG + " downloadAndMerge: duplicate joined, filename=" + filename);
            try {
                listener.onTransStarting(filename);
                if (currentProgress > 0) {
                    listener.onTransProgress(filename, currentProgress);
                }
            } finally {
                // Runs even if a listener throws, so a parked result is never stranded.
                releaseRequest();
            }
            return;
        }
        if (busy) {
            BleLog.e(LOG_TAG + " downloadAndMerge: busy, current=" + currentFilenameSnapshot
                    + ", requested=" + filename);
            // Only one file can be in progress. A different name fails with error 3 and leaves the
            // running request alone.
            listener.onError(filename, 3);
            return;
        }
        notifyTransStarting(startingListeners, filename);

        BleWriteCharacteristicProxy.getInstance()
                .insertBleMessage(RecordingCommand.buildFileMappingQueryCmd(filename));
    }

    /**
     * Parses the numeric timestamp directly from the filename.
     *
     * Only the basename (without extension) is parsed; unparsable input returns 0 and is handled by the caller.
     */
    private long parseTimestampFromFilename(String filename) {
        if (filename == null) {
            return 0;
        }
        String name = filename.trim();
        int dot = name.lastIndexOf('.');
        // The dot must not be the first character, so ".123" is parsed whole and fails.
        // "12345.wav" gives 12345. "12.34.wav" leaves "12.34" and returns 0.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        try {
            return Long.parseLong(name);
        } catch (NumberFormatException e) {
            BleLog.e(LOG_TAG + " parseTimestampFromFilename failed: " + filename);
            return 0;
        }
    }

    /**
     * Receives the NAND file list returned by the query command.
     *
     * On success, downloads are kicked off sequentially per file. An empty list skips the
     * NAND download phase and merges locally buffered segments directly.
     *
     * The timestamp used by the merge step is parsed directly from the recording file's numeric basename.
     */
    public void onFileMappingResult(List<RecordingParser.RecordingFileEntry> files) {
        // A null list is ignored and the request stays active with no callback.
        if (files == null) {
            return;
        }
        long ts;
        synchronized (this) {
            if (!hasActiveWork()) {
                BleLog.d(LOG_TAG + " onFileMappingResult: stale result ignored");
                return;
            }
            // The result is used even when parsing fails, so a non-numeric name merges with
            // timestamp 0.
            ts = parseTimestampFromFilename(currentFilename);
            if (!files.isEmpty()) {
                // The list kept here is the caller's own list, not a copy.
                nandFiles = files;
                nextFileIndex = 0;
                mergeTimestamp = ts;
            }
        }

        if (files.isEmpty()) {
            // No NAND files to download. Merge the locally buffered content directly.
            BleLog.e(LOG_TAG + " onFileMappingResult: no NAND files, merging local segments only");
            String filePath = segmentStore.mergeSegments(ts);
            if (filePath != null) {
                finishWithFile(filePath);
            } else {
                finishWithError(1);
            }
            return;
        }

        startNextDownload();
    }

    /**
     * Compares exactly, case- and whitespace-sensitive, so " 1.wav" and "1.wav" count as different
     * files.
     */
    private boolean isSameFilename(String left, String right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    private boolean addListener(CRPRecordingTransListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }

    private void notifyTransStarting(List<CRPRecordingTransListener> listenerSnapshot, String filename) {
        for (CRPRecordingTransListener recordingTransListener : listenerSnapshot) {
            recordingTransListener.onTransStarting(filename);
        }
    }

    private void finishWithFile(String mergedPath) {
        PendingMerge pending;
        synchronized (this) {
            // Joiners are still replaying, so the result is parked and releaseRequest() delivers
            // it when the count reaches zero.
            if (activeRequestCount > 0) {
                pendingMerge = createPendingMerge(true, mergedPath, 0);
                return;
            }
            // The result must be built before clearState(), which empties the listeners and
            // filename it captures.
            pending = createPendingMerge(true, mergedPath, 0);
            clearState();
        }
        notifyMergeResult(pending);
    }

    private void finishWithError(int errorCode) {
        PendingMerge pending;
        synchronized (this) {
            if (activeRequestCount > 0) {
                pendingMerge = createPendingMerge(false, null, errorCode);
                return;
            }
            pending = createPendingMerge(false, null, errorCode);
            clearState();
        }
        notifyMergeResult(pending);
    }

    private PendingMerge createPendingMerge(boolean success, String mergedPath, int errorCode) {
        // The listener list is copied, so later changes to the live list do not affect who
        // receives this result.
        return new PendingMerge(copyListeners(), currentFilename, mergedPath, success, errorCode);
    }

    private void notifyMergeResult(PendingMerge pending) {
        if (pending == null) {
            return;
        }
        for (CRPRecordingTransListener listener : pending.listeners) {
            if (pending.success) {
                listener.onTransCompleted(pending.filename, pending.mergedFilename);
            } else {
                listener.onError(pending.filename, pending.errorCode);
            }
        }
    }

    private static class StreamChunk {
        final long timestamp;
        final byte[] data;

        StreamChunk(long timestamp, byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Immutable outcome of one request, held until every joiner has finished its replay.
     */
    private static class PendingMerge {
        final List<CRPRecordingTransListener> listeners;
        final String filename;
        final String mergedFilename;
        final boolean success;
        final int errorCode;

        PendingMerge(List<CRPRecordingTransListener> listeners, String filename,
                     String mergedFilename, boolean success, int errorCode) {
            this.listeners = listeners;
            this.filename = filename;
            this.mergedFilename = mergedFilename;
            this.success = success;
            this.errorCode = errorCode;
        }

        PendingMerge withListeners(List<CRPRecordingTransListener> nextListeners) {
            return new PendingMerge(nextListeners, filename, mergedFilename, success, errorCode);
        }
    }
}
