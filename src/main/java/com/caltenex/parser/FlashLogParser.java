/*
 * Decodes fixed-layout flash-log packets into result, state, status-code and record objects. Each
 * method is stateless and returns null when the array is null or too short for its layout.
 * Multi-byte fields are read by readUint32 as unsigned little-endian 32-bit values.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPFlashLogGenerateResult;
import com.caltenex.ble.conn.bean.CRPFlashLogStateInfo;

/**
 * Flash 日志解析.
 */
public final class FlashLogParser {

    private FlashLogParser() {
    }

    public static CRPFlashLogGenerateResult parseGenerateResult(byte[] value) {
        // Needs 9 bytes: an unsigned status byte at 0, then two 32-bit fields at offsets 1 and 5.
        if (value == null || value.length < 9) {
            return null;
        }
        return new CRPFlashLogGenerateResult(
                value[0] & 0xFF,
                readUint32(value, 1),
                readUint32(value, 5));
    }

    public static CRPFlashLogStateInfo parseStateInfo(byte[] value) {
        if (value == null || value.length < 9) {
            return null;
        }
        int state = value[0];
        // A first byte other than 0 or 1 yields null; 1 maps to true and 0 to false.
        if (state == 0 || state == 1) {
            return new CRPFlashLogStateInfo(
                    state == 1,
                    readUint32(value, 1),
                    readUint32(value, 5));
        }
        return null;
    }

    public static Integer parseStatusCode(byte[] value) {
        if (value == null || value.length < 1) {
            return null;
        }
        return value[0] & 0xFF;
    }

    public static FlashLogEntry parseRecord(byte[] value) {
        if (value == null || value.length < 5) {
            return null;
        }
        return new FlashLogEntry(value[0] & 0xFF, readUint32(value, 1));
    }

    /**
     * Combines four bytes starting at offset, lowest first, into a long, so the result stays in
     * 0..4294967295; e.g. bytes 00 01 00 00 give 256. The caller must make sure offset+3 is inside
     * the array.
     */
    static long readUint32(byte[] value, int offset) {
        return (value[offset] & 0xFFL)
                | ((value[offset + 1] & 0xFFL) << 8)
                | ((value[offset + 2] & 0xFFL) << 16)
                | ((value[offset + 3] & 0xFFL) << 24);
    }

    public static final class FlashLogEntry {
        private final int status;
        private final long value;

        FlashLogEntry(int status, long value) {
            this.status = status;
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public int getStatus() {
            return status;
        }
    }
}
