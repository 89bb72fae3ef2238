package com.calvito.app.audio

/** 转写结果；端侧转写没有远端任务，asrTaskId 为空。 */
data class Transcript(
    val asrTaskId: String,
    val text: String,
    val language: String,
    val segments: List<AudioSegment>,
)
