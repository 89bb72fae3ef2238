package com.calvito.app.audio

/**
 * 纯 JVM 的录音模式判定策略。
 *
 *  - [windowMs]：从录音开始时刻往前扩的窗口长度，默认 2s。
 */
class RecordModeJudge(
    private val windowMs: Long = 2_000L,
) {
    /**
     * 判定一次录音。
     *   1. 窗口 [startedAtUtcMs - windowMs, startedAtUtcMs] 内有 START_RECORD → MEETING
     *   2. 否则 [hasHistory] 为 true → LISTEN
     *   3. 否则 [hint] 为 MEETING/LISTEN → 取 [hint]；其余 → UNKNOWN
     */
    fun judge(
        startedAtUtcMs: Long,
        entries: List<TimelineEntry>,
        hint: RecordMode? = null,
        hasHistory: Boolean = entries.isNotEmpty(),
    ): ModeDecision {
        // The window is inclusive at both ends: a start of 10000 with the default gives
        // 8000..10000.
        val windowStart = startedAtUtcMs - windowMs
        val hit = entries.any {
            // type matches START_RECORD in any letter case.
            it.type.equals("START_RECORD", ignoreCase = true) &&
                it.sentAtUtcMs in windowStart..startedAtUtcMs
        }
        // 窗口内命中 START_RECORD 直接判 MEETING
        if (hit) return ModeDecision(RecordMode.MEETING, "TIMELINE_HIT")

        // 有时间线记录但未命中 → LISTEN，不再看 hint
        if (hasHistory) {
            // hasHistory defaults to entries being non-empty; a caller may override it.
            return ModeDecision(RecordMode.LISTEN, "TIMELINE_MISS")
        }

        // 无时间线记录：回落到 hint
        if (hint != null && (hint == RecordMode.MEETING || hint == RecordMode.LISTEN)) {
            // A hint of UNKNOWN falls through to NO_EVIDENCE.
            return ModeDecision(hint, "HINT")
        }
        return ModeDecision(RecordMode.UNKNOWN, "NO_EVIDENCE")
    }

    /** 返回判定窗口的起止时刻。 */
    fun windowBounds(startedAtUtcMs: Long): Pair<Long, Long> =
        (startedAtUtcMs - windowMs) to startedAtUtcMs
}
