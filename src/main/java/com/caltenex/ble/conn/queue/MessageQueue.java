/*
 * Orders outgoing queue items in a single linked list whose head is the next item handed out,
 * placing items by their type code on the way in. Producers call enqueue, a consumer polls
 * dequeue, and completeAll empties the queue and reports each waiting item's callback as failed.
 */
package com.caltenex.ble.conn.queue;

import com.caltenex.ble.log.BleLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MessageQueue {
    private LinkedList<QueueItem> queue = new LinkedList<>();

    public MessageQueue() {
    }

    /**
     * Common-priority and high-priority items go to the head and all others to the tail, so with
     * [A, B] queued, enqueue(H) gives [H, A, B] and a common C then gives [C, H, A, B].
     */
    public synchronized void enqueue(QueueItem item) {
        if (item == null) {
            return;
        }

        if (item.getType() == QueueItem.PRIORITY_COMMON) {
            QueueItem firstElement = queue.isEmpty() ? null : queue.getFirst();
            if (firstElement != null && firstElement.getType() == QueueItem.PRIORITY_COMMON) {
                // A common item already at the head is overwritten, so only the newest one
                // survives there, and the replaced item's callback is never called.
                queue.set(0, item);
                BleLog.d("mCommonQueue set 0");
            } else {
                queue.addFirst(item);
                BleLog.d("mCommonQueue addFirst");
            }
        } else if (item.getType() == QueueItem.PRIORITY_HIGH) {
            queue.addFirst(item);
        } else {
            queue.add(item);
        }

        BleLog.d("message queue size: " + queue.size());
    }

    public synchronized QueueItem dequeue() {
        return isNotEmpty() ? queue.removeFirst() : null;
    }

    public boolean isNotEmpty() {
        return queue.size() > 0;
    }

    /**
     * Copies and clears the list under the lock, then runs callbacks outside it, so a callback can
     * enqueue again without deadlocking.
     */
    public void completeAll() {
        List<QueueItem> pendingItems;
        synchronized (this) {
            pendingItems = new ArrayList<>(queue);
            queue.clear();
        }
        for (QueueItem queueItem : pendingItems) {
            QueueItem.WriteCallback writeCallback = queueItem.getCallback();
            if (writeCallback != null) {
                // Catching each callback's exception lets the rest of the drained items still get
                // onFailure.
                try {
                    writeCallback.onFailure();
                } catch (RuntimeException e) {
                    BleLog.e("queued write failure callback failed: " + e.getMessage());
                }
            }
        }
    }
}
