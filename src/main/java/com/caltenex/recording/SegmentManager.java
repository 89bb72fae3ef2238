/*
 * Stores a recording session as segment files and merges them into one file. Offline downloads are
 * registered in meta.json through addOfflineSegment, while live data is appended by
 * appendStreamData to stream_ files that meta.json never lists. mergeSegments joins both sets: it
 * loads meta.json, adds unlisted stream files found in the session directory, orders everything by
 * start frame, concatenates the raw bytes and then logs a consistency report. Failures are logged
 * and turned into empty lists or a null path rather than thrown.
 */
package com.caltenex.recording;

import com.caltenex.logger.DeviceContext;
import com.caltenex.ble.conn.bean.CRPRecordingSegmentInfo;
import com.caltenex.ble.log.BleLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理录音的 Opus 片段文件及其 meta.json，并将片段合并为单个文件。
 * <pre>
 *   {filesDir}/recording/segments/{sessionId}/
 *       meta.json                    -> segment list JSON array
 *       stream_{startFrame}.opus     -> online stream segment
 *   {filesDir}/recording/
 *       {sessionId}_merged.opus      -> merged file
 * </pre>
 *
 * meta.json 使用 org.json 手动序列化/反序列化。
 */
public class SegmentManager {

    private static final String TAG = "SegmentManager";

    private static final String SEGMENTS_DIR = "recording/segments";
    private static final String META_FILE_NAME = "meta.json";
    private static final String STREAM_PREFIX = "stream_";
    private static final String ONBOARD_PREFIX = "nand_";
    private static final String MERGED_SUFFIX = "_merged.opus";
    private static final String OPUS_SUFFIX = ".opus";
    private static final String PCM_SUFFIX = ".pcm";

    private final File segmentsDir;
    private final File recordingDir;

    /**
     * segmentsDir (filesDir/recording/segments) lies inside recordingDir (filesDir/recording), so
     * the constructor's mkdirs creates both. DeviceContext must already hold a Context.
     */
    public SegmentManager() {
        this(defaultSegmentsDir(), defaultRecordingDir());
    }

    private static File defaultSegmentsDir() {
        return new File(DeviceContext.getContext().getFilesDir(), SEGMENTS_DIR);
    }

    private static File defaultRecordingDir() {
        return new File(DeviceContext.getContext().getFilesDir(), "recording");
    }

    /**
     * Only segmentsDir is created here. With other directories, recordingDir must exist before
     * mergeSegments, or opening the merged file throws and the merge returns null.
     */
    SegmentManager(File segmentsDir, File recordingDir) {
        this.segmentsDir = segmentsDir;
        if (!segmentsDir.exists()) {
            segmentsDir.mkdirs();
        }
        this.recordingDir = recordingDir;
    }

    /**
     * Creates the directory as a side effect, so even reads such as getSegments leave an empty
     * session directory behind. The mkdirs result is not checked.
     */
    private File getSessionDir(long sessionId) {
        File dir = new File(segmentsDir, String.valueOf(sessionId));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The same startFrame means the same file, so repeated calls concatenate their data, and
     * nothing is recorded in meta.json. IO errors are only logged, so the caller cannot tell that
     * data was lost.
     */
    public void appendStreamData(long sessionId, long startFrame, byte[] data) {
        File dir = getSessionDir(sessionId);
        String fileName = STREAM_PREFIX + startFrame + OPUS_SUFFIX;
        File segFile = new File(dir, fileName);

        try (FileOutputStream fos = new FileOutputStream(segFile, true)) {
            fos.write(data);
        } catch (IOException e) {
            BleLog.e(TAG + " appendStreamData error: " + e.getMessage());
        }
    }

    /**
     * Read-modify-write of the whole meta.json. There is no duplicate check, so adding the same
     * segment twice lists it and merges it twice. If the existing meta.json failed to parse, it
     * was moved to meta.json.bad and the new file holds only this entry.
     */
    public void addOfflineSegment(long sessionId, long startFrame, long endFrame,
                                  String filePath) {
        List<CRPRecordingSegmentInfo> segments = loadMeta(sessionId);
        CRPRecordingSegmentInfo info = new CRPRecordingSegmentInfo(
                sessionId, startFrame, endFrame, filePath,
                CRPRecordingSegmentInfo.SegmentSource.OFFLINE_DOWNLOAD);
        segments.add(info);
        saveMeta(sessionId, segments);
        BleLog.d(TAG + " addOfflineSegment: " + info);
    }

    /**
     * Returns a new list read from meta.json only; stream files appear only during mergeSegments.
     */
    public List<CRPRecordingSegmentInfo> getSegments(long sessionId) {
        return loadMeta(sessionId);
    }

    /**
     * 将某个会话下的所有片段按起始帧合并为一个 _merged.opus 文件，返回其路径，失败时返回 null。
     */
    public String mergeSegments(long sessionId) {
        List<CRPRecordingSegmentInfo> segments = loadMeta(sessionId);
        supplementWithStreamFiles(sessionId, segments);
        if (segments.isEmpty()) {
            BleLog.e(TAG + " merge: no segments for session " + sessionId);
            return null;
        }

        // Collections.sort is stable, so segments with equal start frames keep their order, with
        // meta.json entries before stream files. For example, stream_0, an offline 100-199 and
        // stream_200 merge in that order.
        Collections.sort(segments, new Comparator<CRPRecordingSegmentInfo>() {
            @Override
            public int compare(CRPRecordingSegmentInfo a, CRPRecordingSegmentInfo b) {
                return Long.compare(a.getStartFrame(), b.getStartFrame());
            }
        });

        File mergedFile = new File(recordingDir, sessionId + MERGED_SUFFIX);
        // The merged file is truncated and rewritten on every call. When a segment file is
        // missing, the method returns after earlier segments were already copied, and that partial
        // file stays on disk.
        try (FileOutputStream fos = new FileOutputStream(mergedFile)) {
            for (CRPRecordingSegmentInfo seg : segments) {
                File segFile = new File(seg.getFilePath());
                if (!segFile.exists()) {
                    BleLog.e(TAG + " merge: segment file not found: " + seg.getFilePath());
                    return null;
                }
                try (FileInputStream fis = new FileInputStream(segFile)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                }
            }
            BleLog.i(TAG + " merge completed: " + mergedFile.getAbsolutePath());
            // The integrity check only logs; its findings never change the returned path.
            checkMergeIntegrity(sessionId, segments, mergedFile);
            return mergedFile.getAbsolutePath();
        } catch (IOException e) {
            BleLog.e(TAG + " merge error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将磁盘上已存在但未被 meta.json 引用的实时流片段补充到列表中。
     */
    private void supplementWithStreamFiles(long sessionId,
                                           List<CRPRecordingSegmentInfo> segments) {
        File dir = new File(segmentsDir, String.valueOf(sessionId));
        if (!dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;

        // A stream file already listed in meta.json under the same absolute path is not added a
        // second time.
        Set<String> existingPaths = new HashSet<>();
        for (CRPRecordingSegmentInfo seg : segments) {
            existingPaths.add(new File(seg.getFilePath()).getAbsolutePath());
        }

        for (File f : files) {
            String name = f.getName();
            if (!name.startsWith(STREAM_PREFIX)) continue;
            if (!isStreamFile(name)) continue;
            if (existingPaths.contains(f.getAbsolutePath())) continue;

            String suffix = name.endsWith(OPUS_SUFFIX) ? OPUS_SUFFIX : PCM_SUFFIX;
            // Strips the prefix and suffix: stream_1200.opus gives "1200". stream_.opus gives an
            // empty string, which fails to parse and is skipped.
            String startValue = name.substring(
                    STREAM_PREFIX.length(),
                    name.length() - suffix.length());
            long startFrame;
            try {
                startFrame = Long.parseLong(startValue);
            } catch (NumberFormatException e) {
                BleLog.e(TAG + " supplementWithStreamFiles: bad filename " + name);
                continue;
            }
            // 没有 endFrame 可用，暂用 startFrame 作为占位。
            segments.add(new CRPRecordingSegmentInfo(
                    sessionId, startFrame, startFrame,
                    f.getAbsolutePath(),
                    CRPRecordingSegmentInfo.SegmentSource.ONLINE_STREAM));
        }
    }

    private boolean isStreamFile(String name) {
        return name.endsWith(OPUS_SUFFIX) || name.endsWith(PCM_SUFFIX);
    }

    private void checkMergeIntegrity(long sessionId,
                                     List<CRPRecordingSegmentInfo> segments,
                                     File mergedFile) {
        BleLog.i(TAG + " ====== merge integrity check start, session=" + sessionId + " ======");

        // Frames are inclusive at both ends, so 0-99 followed by 100-199 is continuous, while 0-99
        // followed by 150-199 logs a gap. A stream segment starting at 0 ends at 0, so a next
        // segment at 100 also logs a gap, since 100 != 0 + 1.
        boolean frameContinuous = true;
        long prevEndFrame = -1;
        for (CRPRecordingSegmentInfo seg : segments) {
            if (prevEndFrame >= 0 && seg.getStartFrame() != prevEndFrame + 1) {
                frameContinuous = false;
                BleLog.e(TAG + " frame gap/overlap: prevEnd=" + prevEndFrame
                        + ", nextStart=" + seg.getStartFrame());
            }
            prevEndFrame = seg.getEndFrame();
        }
        BleLog.i(TAG + " [frame coverage] " + (frameContinuous ? "OK" : "HAS GAPS/OVERLAPS"));

        int onlineCount = 0;
        int offlineCount = 0;
        // Any source other than ONLINE_STREAM is counted as offline.
        for (CRPRecordingSegmentInfo seg : segments) {
            if (seg.getSource() == CRPRecordingSegmentInfo.SegmentSource.ONLINE_STREAM) {
                onlineCount++;
            } else {
                offlineCount++;
            }
        }
        int totalSegments = segments.size();
        boolean segmentCountOk = (onlineCount + offlineCount) == totalSegments;
        BleLog.i(TAG + " [segment count] online=" + onlineCount
                + ", offline=" + offlineCount
                + ", merged=" + totalSegments
                + " (" + (segmentCountOk ? "OK" : "MISMATCH") + ")");

        long totalFrames = 0;
        for (CRPRecordingSegmentInfo seg : segments) {
            // Inclusive count: 100-199 contributes 100 frames, and a stream segment whose end
            // equals its start contributes 1.
            totalFrames += seg.getEndFrame() - seg.getStartFrame() + 1;
        }
        BleLog.i(TAG + " [total frames] " + totalFrames);

        long expectedBytes = 0;
        // Sizes are read again here, so a stream file that grows after its bytes were copied shows
        // up as a size mismatch.
        for (CRPRecordingSegmentInfo seg : segments) {
            File segFile = new File(seg.getFilePath());
            if (segFile.exists()) {
                expectedBytes += segFile.length();
            }
        }
        long actualBytes = mergedFile.length();
        boolean sizeOk = expectedBytes == actualBytes;
        BleLog.i(TAG + " [file size] expected=" + expectedBytes
                + ", merged=" + actualBytes
                + " (" + (sizeOk ? "OK" : "MISMATCH") + ")");

        BleLog.i(TAG + " ====== merge integrity check end ======");
    }

    // ---- meta.json IO（使用 org.json） ----

    private List<CRPRecordingSegmentInfo> loadMeta(long sessionId) {
        // Any read or parse failure, including an unknown source name or missing key, yields an
        // empty list. A meta.json that fails to parse is first moved aside to meta.json.bad, so a
        // following addOfflineSegment does not overwrite the entries it holds.
        File meta = new File(getSessionDir(sessionId), META_FILE_NAME);
        if (!meta.exists()) return new ArrayList<>();

        try {
            String json = readFile(meta);
            // readFile reports an IO error as null, so that case returns an empty list here
            // without renaming the file. Only parse errors reach the rename below.
            if (json == null || json.isEmpty()) return new ArrayList<>();

            JSONArray array = new JSONArray(json);
            List<CRPRecordingSegmentInfo> segments = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                CRPRecordingSegmentInfo info = new CRPRecordingSegmentInfo();
                info.setSessionStart(obj.getLong("sessionStart"));
                info.setStartFrame(obj.getLong("startFrame"));
                info.setEndFrame(obj.getLong("endFrame"));
                info.setFilePath(obj.getString("filePath"));
                // valueOf needs the exact enum name that saveMeta writes with name().
                info.setSource(CRPRecordingSegmentInfo.SegmentSource
                        .valueOf(obj.getString("source")));
                segments.add(info);
            }
            return segments;
        } catch (Exception e) {
            BleLog.e(TAG + " loadMeta error: " + e.getMessage());
            meta.renameTo(new File(meta.getPath() + ".bad"));
            return new ArrayList<>();
        }
    }

    private void saveMeta(long sessionId, List<CRPRecordingSegmentInfo> segments) {
        // Serializes the full list and replaces meta.json. Exceptions, including a segment with a
        // null source, are logged and not passed to the caller.
        File meta = new File(getSessionDir(sessionId), META_FILE_NAME);
        try {
            JSONArray array = new JSONArray();
            for (CRPRecordingSegmentInfo seg : segments) {
                JSONObject obj = new JSONObject();
                obj.put("sessionStart", seg.getSessionStart());
                obj.put("startFrame", seg.getStartFrame());
                obj.put("endFrame", seg.getEndFrame());
                obj.put("filePath", seg.getFilePath());
                obj.put("source", seg.getSource().name());
                array.put(obj);
            }
            writeFile(meta, array.toString());
        } catch (Exception e) {
            BleLog.e(TAG + " saveMeta error: " + e.getMessage());
        }
    }

    private String readFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized by the file length and filled with one read call, then decoded
            // as UTF-8.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private void writeFile(File file, String content) throws IOException {
        // Opening without append truncates the file first; an IOException propagates to saveMeta,
        // which logs it.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes("UTF-8"));
        }
    }
}
