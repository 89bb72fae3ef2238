/*
 * Tracks a single undo offer, which canUndo accepts up to and including `seconds` after it was
 * offered.
 */
package com.calvito.app.life

class UndoWindow(val seconds: Int = 3) {
    private var offeredAtMs: Long? = null
    fun offer(nowMs: Long) { offeredAtMs = nowMs }
    /**
     * With 3 seconds and an offer at 1000 ms, a check at 4000 is true and at 4001 is false.
     */
    fun canUndo(nowMs: Long): Boolean = offeredAtMs?.let { nowMs - it <= seconds * 1000L } ?: false
    fun take() { offeredAtMs = null }
}
