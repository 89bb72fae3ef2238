package com.calvito.app.sync

/** 队列 state 字面量。 */
object QueueStates {
    /**
     * These are plain strings kept in QueueItem.state; SyncEngine checks markFailed's result
     * against DEAD.
     */
    const val QUEUED = "QUEUED"
    const val FAILED = "FAILED"
    const val DEAD = "DEAD"
}
