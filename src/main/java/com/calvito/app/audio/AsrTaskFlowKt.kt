@file:JvmName("AsrTaskFlowKt")

package com.calvito.app.audio

/** 按句切分转写文本，按各句字符数比例分配时长；所有分片使用同一 speakerVoiceprintId。 */
fun splitSentences(text: String, durationSec: Int, speakerVoiceprintId: String? = null): List<AudioSegment> {
    val raw = text.trim()
    if (raw.isEmpty()) return emptyList()
    val sentences = raw.split("。", "！", "？", "；", "\n", "!", "?", ";")
        .map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(raw) }
    val totalLen = sentences.sumOf { it.length }.coerceAtLeast(1)
    val totalMs = durationSec.coerceAtLeast(1) * 1000
    var cursor = 0
    return sentences.mapIndexed { idx, s ->
        val spanMs = (totalMs.toLong() * s.length / totalLen).toInt().coerceAtLeast(1)
        val start = cursor
        // The last segment always ends at totalMs and takes up any rounding remainder.
        val end = (if (idx == sentences.size - 1) totalMs else (start + spanMs).coerceAtMost(totalMs))
        val segment = AudioSegment(startMs = start, endMs = end.coerceAtLeast(start + 1), text = s, speakerVoiceprintId = speakerVoiceprintId, seq = idx + 1)
        cursor = segment.endMs
        segment
    }
}
