/*
 * Carries one queued write: a type code that decides where MessageQueue puts it, the payload
 * bytes, an optional CommandRequest and an optional WriteCallback, all fixed at construction. The
 * shorter constructors pass null for the parts they omit.
 */
package com.caltenex.ble.conn.queue;

import com.caltenex.command2.CommandRequest;

public class QueueItem {

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;

    /**
     * MessageQueue.enqueue only checks for these two values, so TYPE_0 to TYPE_5 and any other
     * code are appended at the tail in arrival order.
     */
    public static final int PRIORITY_HIGH = 8;
    public static final int PRIORITY_COMMON = 9;

    public static final byte VALUE_16 = 0x10;
    public static final byte VALUE_17 = 17;
    public static final byte VALUE_18 = 18;
    public static final byte VALUE_19 = 19;
    public static final byte VALUE_20 = 20;
    public static final byte VALUE_32 = 32;
    public static final int VALUE_48 = 0x30;

    private int type;
    /**
     * The caller's array is stored and returned by reference, not copied, so changing it after
     * enqueue changes what getData returns.
     */
    private byte[] data;
    private CommandRequest extra;
    /**
     * When this is null, completeAll skips the item and no failure is reported for it.
     */
    private WriteCallback callback;

    /**
     * Delegates with null extra and callback.
     */
    public QueueItem(int type, byte[] data) {
        this(type, data, null);
    }

    public byte[] getData() {
        return data;
    }

    public CommandRequest getExtra() {
        return extra;
    }

    public int getType() {
        return type;
    }

    public WriteCallback getCallback() {
        return callback;
    }

    public QueueItem(int type, byte[] data, CommandRequest extra) {
        this(type, data, extra, null);
    }

    public QueueItem(int type, byte[] data, CommandRequest extra, WriteCallback callback) {
        this.type = type;
        this.data = data;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * onSuccess follows a completed write; MessageQueue.completeAll calls onFailure for every item it clears.
     */
    public interface WriteCallback {
        void onSuccess();

        void onFailure();
    }
}
