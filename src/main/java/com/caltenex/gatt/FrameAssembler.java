/*
 * Rebuilds length-prefixed frames that arrive split over several notifications. feed keeps one
 * frame in progress: a packet that passes isValidFrameStart allocates a buffer of the declared
 * total length, and later packets are appended in order. The buffer is returned with COMPLETE once
 * exactly that many bytes are in. Packets that cannot belong, or would overrun the buffer, give
 * DROPPED, and every outcome comes back as a Result snapshot of the lengths. All state methods
 * share the instance lock.
 */
package com.caltenex.gatt;

/**
 * 管理一帧数据的分包组装。
 *
 * 识别帧起始同步字节和长度，并按通知顺序拼接续包。
 */
final class FrameAssembler {

    /**
     * The length is 9 bits (see toLength), so 511 is also the largest value it can encode.
     */
    static final int MAX_FRAME_LENGTH = 511;

    enum Status {
        INCOMPLETE,
        COMPLETE,
        DROPPED
    }

    static final class Result {
        final Status status;
        final byte[] data;
        final String message;
        /**
         * These three normally describe the frame after this packet. When message is
         * new_frame_before_previous_complete on a non-DROPPED result, they describe the abandoned
         * earlier frame instead.
         */
        final int expectedLength;
        final int bufferLength;
        final int receivedLength;
        final boolean frameStart;

        private Result(Status status, byte[] data, String message,
                       int expectedLength, int bufferLength,
                       int receivedLength, boolean frameStart) {
            this.status = status;
            this.data = data;
            this.message = message;
            this.expectedLength = expectedLength;
            this.bufferLength = bufferLength;
            this.receivedLength = receivedLength;
            this.frameStart = frameStart;
        }
    }

    private byte[] buffer;
    private int expectedLength;
    private int receivedLength;

    synchronized Result feed(byte[] data) {
        if (data == null || data.length == 0) {
            // Empty input leaves any frame in progress untouched.
            return dropped("empty_notification", false);
        }

        boolean hasSyncBytes = hasSyncBytes(data);
        boolean beginsFrame = isValidFrameStart(data);

        // 没有等待续包的帧时，丢弃同步字节正确但帧头无效的包。
        if (buffer == null && hasSyncBytes && !beginsFrame) {
            Result result = dropped("invalid_frame_header", false);
            clearState();
            return result;
        }

        boolean frameStart = false;
        int droppedExpectedLength = 0;
        int droppedBufferLength = 0;
        int droppedReceivedLength = 0;
        String dropReason = null;

        // A new valid header always wins: an unfinished frame is discarded, its lengths are kept
        // for the Result, and assembly restarts with this packet. While a frame is in progress, a
        // sync-byte packet with a bad header was not rejected above and is appended as ordinary
        // data.
        if (beginsFrame) {
            if (buffer != null) {
                dropReason = "new_frame_before_previous_complete";
                droppedExpectedLength = expectedLength;
                droppedBufferLength = buffer.length;
                droppedReceivedLength = receivedLength;
                clearState();
            }
            // The header bytes are copied into the buffer as well, so expectedLength counts the
            // whole frame. For example, bytes 0x11, 0x2C give (1 << 8) | 0x2C = 300.
            expectedLength = toLength(data[2], data[3]);
            buffer = new byte[expectedLength];
            receivedLength = 0;
            frameStart = true;
        } else if (buffer == null) {
            return dropped("continuation_without_frame", false);
        }

        if (buffer == null || receivedLength < 0 || receivedLength > buffer.length) {
            // The Result is built before clearState, so it still reports the lengths at the moment
            // of the drop.
            Result result = dropped("invalid_assembly_state", frameStart);
            clearState();
            return result;
        }

        int remainingLength = buffer.length - receivedLength;
        // An overrun drops the whole frame, including when the starting packet alone is longer
        // than its declared length.
        if (data.length > remainingLength) {
            Result result = dropped("notification_exceeds_frame", frameStart);
            clearState();
            return result;
        }

        System.arraycopy(data, 0, buffer, receivedLength, data.length);
        receivedLength += data.length;

        // A start packet that already holds the full length completes in this same call.
        if (receivedLength == expectedLength) {
            Result completed = dropReason == null
                    ? createResult(Status.COMPLETE, buffer, null, frameStart)
                    : new Result(Status.COMPLETE, buffer, dropReason,
                                droppedExpectedLength, droppedBufferLength,
                                droppedReceivedLength, frameStart);
            clearState();
            return completed;
        }

        return dropReason == null
                ? createResult(Status.INCOMPLETE, null, null, frameStart)
                : new Result(Status.INCOMPLETE, null, dropReason,
                            droppedExpectedLength, droppedBufferLength,
                            droppedReceivedLength, frameStart);
    }

    synchronized boolean isAssembling() {
        return buffer != null;
    }

    synchronized int getExpectedLength() {
        return expectedLength;
    }

    synchronized int getReceivedLength() {
        return receivedLength;
    }

    synchronized void reset() {
        clearState();
    }

    static boolean isValidFrameStart(byte[] data) {
        return hasSyncBytes(data)
                && data.length >= 6
                && isValidType(data[2])
                && toLength(data[2], data[3]) >= 6
                && toLength(data[2], data[3]) <= MAX_FRAME_LENGTH;
    }

    private static boolean hasSyncBytes(byte[] data) {
        return data.length >= 2 && data[0] == (byte) 0xFD && data[1] == (byte) 0xDA;
    }

    private Result dropped(String message, boolean frameStart) {
        return createResult(Status.DROPPED, null, message, frameStart);
    }

    private Result createResult(Status status, byte[] data, String message,
                                boolean frameStart) {
        return new Result(status, data, message, expectedLength,
                        buffer == null ? 0 : buffer.length, receivedLength, frameStart);
    }

    private void clearState() {
        buffer = null;
        expectedLength = 0;
        receivedLength = 0;
    }

    private static int toLength(byte high, byte low) {
        return ((high & 0x01) << 8) | (low & 0xFF);
    }

    private static boolean isValidType(byte type) {
        // Bit 0 of the type byte belongs to the length and is masked off, so 0x10, 0x11, 0x20 and
        // 0x21 are all accepted.
        int normalized = type & 0xFE;
        return normalized == 0x10 || normalized == 0x20;
    }
}
