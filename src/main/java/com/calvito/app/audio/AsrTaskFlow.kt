/*
 * Drives ASR tasks through copied AsrTask values. The transition tables define legal moves, and
 * onUpstreamFailure either re-queues a task as SUBMITTED or leaves it FAILED. actionFor maps state
 * and remote id to the next AsrAction, using the same maxRetry threshold. splitSentences turns
 * text into contiguous timed segments.
 */
package com.calvito.app.audio

/**
 * 端云 ASR 任务状态机。
 *
 * ASR 状态流转：CREATED → SUBMITTED → RUNNING → SUCCEEDED|FAILED，FAILED 可重试回 SUBMITTED
 * 或转入 DEAD；SUCCEEDED/DEAD 为终态。
 */
class AsrTaskFlow(private val maxRetry: Int = 3) {

    companion object {
        /**
         * Every state is a key, so canTransition is false only for moves absent from a set,
         * including any move out of SUCCEEDED or DEAD.
         */
        val TRANSITIONS: Map<AsrTaskState, Set<AsrTaskState>> = mapOf(
            AsrTaskState.CREATED to setOf(AsrTaskState.SUBMITTED, AsrTaskState.FAILED),
            AsrTaskState.SUBMITTED to setOf(AsrTaskState.RUNNING, AsrTaskState.SUCCEEDED, AsrTaskState.FAILED),
            AsrTaskState.RUNNING to setOf(AsrTaskState.SUCCEEDED, AsrTaskState.FAILED),
            // 失败可重试回 SUBMITTED 或转入 DEAD；终态无后继状态
            AsrTaskState.FAILED to setOf(AsrTaskState.SUBMITTED, AsrTaskState.DEAD),
            AsrTaskState.SUCCEEDED to emptySet(),
            AsrTaskState.DEAD to emptySet()
        )

        /** 音频文件状态机。FAILED 可重新上传，READY 为终态。 */
        val AUDIO_TRANSITIONS: Map<AudioState, Set<AudioState>> = mapOf(
            AudioState.LOCAL_READY to setOf(AudioState.UPLOADING),
            AudioState.UPLOADING to setOf(AudioState.READY, AudioState.FAILED),
            AudioState.READY to emptySet(),
            AudioState.FAILED to setOf(AudioState.UPLOADING)
        )

        fun canTransition(from: AudioState, to: AudioState): Boolean = to in AUDIO_TRANSITIONS[from].orEmpty()
    }

    /** 是否允许从 [from] 迁移到 [to]。 */
    fun canTransition(from: AsrTaskState, to: AsrTaskState): Boolean = to in TRANSITIONS[from].orEmpty()

    /**
     * 上游失败。任务先标为 FAILED 并记录 [errorCode]；可重试且 retryCount+1 < maxRetry 时
     * 回到 SUBMITTED 并累加重试次数，否则保持 FAILED。
     */
    fun onUpstreamFailure(task: AsrTask, retryable: Boolean = true, errorCode: String = "ASR_UPSTREAM_ERROR"): AsrTask {
        val failed = task.copy(state = AsrTaskState.FAILED, errorCode = errorCode)
        // With maxRetry 3, failures at retryCount 0 and 1 re-queue with counts 1 and 2. The next
        // failure stays FAILED at count 2. The errorCode is kept either way.
        if (retryable && task.retryCount + 1 < maxRetry) {
            return failed.copy(state = AsrTaskState.SUBMITTED, retryCount = task.retryCount + 1)
        }
        return failed
    }

    fun onTimeout(task: AsrTask): AsrTask = task

    /**
     * 根据任务当前状态给出下一步动作：
     *  - CREATED → SUBMIT：尚未登记远端任务，需先提交；
     *  - SUBMITTED/RUNNING → 无远端 taskId 时 SUBMIT，否则 POLL。
     */
    fun actionFor(task: AsrTask): AsrAction = when (task.state) {
        AsrTaskState.CREATED -> AsrAction.SUBMIT
        // An empty remoteTaskId counts as missing, so the task is submitted again rather than
        // polled.
        AsrTaskState.SUBMITTED, AsrTaskState.RUNNING -> if (task.remoteTaskId.isNullOrEmpty()) AsrAction.SUBMIT else AsrAction.POLL
        // FAILED 在重试次数未用尽时恢复，否则判为 DEAD
        AsrTaskState.FAILED -> if (task.retryCount + 1 < maxRetry) AsrAction.RESUME else AsrAction.DEAD
        AsrTaskState.SUCCEEDED -> AsrAction.DONE
        AsrTaskState.DEAD -> AsrAction.DEAD
    }
}

/** 按句切分转写文本，按各句字符数比例分配时长；所有分片使用同一 speakerVoiceprintId。 */
fun splitSentences(text: String, durationSec: Int, speakerVoiceprintId: String? = null): List<AudioSegment> {
    val raw = text.trim()
    if (raw.isEmpty()) return emptyList()
    // Text made only of delimiters, such as "。！", yields no pieces and falls back to itself as one
    // sentence.
    val sentences = raw.split("。", "！", "？", "；", "\n", "!", "?", ";")
        .map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(raw) }
    val totalLen = sentences.sumOf { it.length }.coerceAtLeast(1)
    val totalMs = durationSec.coerceAtLeast(1) * 1000
    var cursor = 0
    return sentences.mapIndexed { idx, s ->
        val spanMs = (totalMs.toLong() * s.length / totalLen).toInt().coerceAtLeast(1)
        val start = cursor
        // Only the last segment is stretched to totalMs to absorb rounding. Three one-character
        // sentences over 1 s give 0–333, 333–666 and 666–1000.
        val end = (if (idx == sentences.size - 1) totalMs else (start + spanMs).coerceAtMost(totalMs))
        // End is at least start+1, so no segment is empty even after the cursor reaches totalMs.
        val segment = AudioSegment(startMs = start, endMs = end.coerceAtLeast(start + 1), text = s, speakerVoiceprintId = speakerVoiceprintId, seq = idx + 1)
        cursor = segment.endMs
        segment
    }
}
