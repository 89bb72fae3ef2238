package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPRecordingConfigInfo;
import com.caltenex.ble.conn.bean.CRPRecordingStateInfo;
import com.caltenex.ble.conn.bean.CRPRecordingStorageInfo;
import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Recording frames (group 0x0A), little-endian. File names take 15 bytes, UTF-8, zero padded, as
 * RecordingCommand.toFilenameBytes writes them.
 * <ul>
 * <li>0x00 state: [state, duration secs u32, start u32, content start u32]</li>
 * <li>0x02 storage: [total u32, used u32, file count u16, format, sample rate, bitrate, channels,
 * name length]</li>
 * <li>0x03 file list, in pages: [page count, page, n, n names]</li>
 * <li>0x05 sub 5 file mapping: [0x05, n, n times (name, start u32, end u32)]</li>
 * <li>0x09 config: [enable, max minutes u16]</li>
 * </ul>
 */
public class RecordingParser {

    private static final int FILENAME_LENGTH = 15;

    private static final List<String> pendingFiles = new ArrayList<>();

    private RecordingParser() {
    }

    public static class RecordingFileEntry {
        public String path;
        public long start;
        public long end;
    }

    public static class RecordingFileList {
        private final List<String> files;

        RecordingFileList(List<String> files) {
            this.files = files;
        }

        public List<String> getFiles() {
            return files;
        }
    }

    /**
     * Forgets the pages of a file list that is still coming in.
     */
    public static synchronized void reset() {
        pendingFiles.clear();
    }

    public static CRPRecordingStateInfo parseRecordingState(byte[] data) {
        if (data == null || data.length < 13) {
            return null;
        }
        return new CRPRecordingStateInfo(CRPRecordingStateInfo.RecordingState.getInstance(data[0]),
                ByteUtils.fourBytes2long(data, 1), readUnsigned(data, 5), readUnsigned(data, 9));
    }

    public static CRPRecordingStorageInfo parseStorageInfo(byte[] data) {
        if (data == null || data.length < 15) {
            return null;
        }
        return new CRPRecordingStorageInfo(readUnsigned(data, 0), readUnsigned(data, 4),
                ByteUtils.twoBytes2int(data[9], data[8]), data[10], data[11], data[12], data[13],
                ByteUtils.byte2int(data[14]));
    }

    /**
     * Returns the whole list once its last page is in, else null.
     */
    public static synchronized RecordingFileList parseFileList(byte[] data) {
        if (data == null || data.length < 3) {
            return null;
        }
        int pageCount = ByteUtils.byte2int(data[0]);
        int page = ByteUtils.byte2int(data[1]);
        int count = ByteUtils.byte2int(data[2]);
        if (page == 0) {
            pendingFiles.clear();
        }
        for (int i = 0; i < count && 3 + (i + 1) * FILENAME_LENGTH <= data.length; i++) {
            pendingFiles.add(readFilenameFrom(data, 3 + i * FILENAME_LENGTH));
        }
        if (page + 1 < pageCount) {
            return null;
        }
        RecordingFileList list = new RecordingFileList(new ArrayList<>(pendingFiles));
        pendingFiles.clear();
        return list;
    }

    public static List<RecordingFileEntry> parseFileEntries(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        int count = ByteUtils.byte2int(data[1]);
        int entryLength = FILENAME_LENGTH + 8;
        List<RecordingFileEntry> entries = new ArrayList<>();
        for (int i = 0; i < count && 2 + (i + 1) * entryLength <= data.length; i++) {
            int offset = 2 + i * entryLength;
            RecordingFileEntry entry = new RecordingFileEntry();
            entry.path = readFilenameFrom(data, offset);
            entry.start = readUnsigned(data, offset + FILENAME_LENGTH);
            entry.end = readUnsigned(data, offset + FILENAME_LENGTH + 4);
            entries.add(entry);
        }
        return entries;
    }

    public static String readFilename(byte[] filenameBytes) {
        return readFilenameFrom(filenameBytes, 0);
    }

    /**
     * Reads up to 15 bytes from offset, stopping at the first zero byte.
     */
    public static String readFilenameFrom(byte[] data, int offset) {
        int end = offset;
        while (end < data.length && end < offset + FILENAME_LENGTH && data[end] != 0) {
            end++;
        }
        return new String(data, offset, Math.max(0, end - offset), StandardCharsets.UTF_8);
    }

    public static CRPRecordingConfigInfo parseRecordingConfig(byte[] data) {
        if (data == null || data.length < 3) {
            return null;
        }
        return new CRPRecordingConfigInfo(data[0] == 1, ByteUtils.twoBytes2int(data[2], data[1]));
    }

    private static long readUnsigned(byte[] data, int offset) {
        return ByteUtils.fourBytes2long(data, offset) & 0xFFFFFFFFL;
    }
}
