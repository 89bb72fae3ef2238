/*
 * Builds a replay range in milliseconds around a source clip, padding both ends.
 */
package com.calvito.app.life

object PlaybackWindow {
    /** 回放窗 = 片段起止 ± pad 秒（默认 5 秒）。没有来源片段就不给回放窗。 */
    fun of(startMs: Long?, endMs: Long?, padSec: Int = 5): Pair<Long, Long>? {
        if (startMs == null) return null
        val pad = padSec.coerceAtLeast(0) * 1_000L
        val s = (startMs - pad).coerceAtLeast(0L)
        // A missing end falls back to the start, and the end is kept from dropping below the
        // clamped start.
        val e = ((endMs ?: startMs) + pad).coerceAtLeast(s)
        return s to e
    }
}
