/*
 * Decides which ASR route applies and whether raw audio is uploaded, and wraps on-device text as a
 * Transcript. effectiveMode applies the admin override first, then the meeting rule, then the
 * requested mode. transcriptFromLocal leaves the task id empty and hands segmentation to
 * splitSentences.
 */
package com.calvito.app.audio

/**
 * 转写路由与隐私策略。
 *
 * - 端侧模式（LOCAL）：转写文本直接上报，不上传原音。
 * - 云端模式（CLOUD）：上传音频做 ASR。
 * - 管理端开关非空时直接采用开关指定的模式。
 * - `recordMode=MEETING` 且请求 LOCAL 时改走 CLOUD。
 */
object AsrRouting {

    /**
     * 计算生效路由模式。
     * @param adminSwitch 管理端强制指定的模式；非空时优先于其它规则。
     * @return 二元组：(生效模式, 生效模式是否不同于请求的模式)。
     */
    fun effectiveMode(
        recordMode: RecordMode,
        requested: AsrMode,
        adminSwitch: AsrMode? = null
    ): Pair<AsrMode, Boolean> {
        // The override beats the meeting rule too: MEETING, requested LOCAL, admin LOCAL gives
        // (LOCAL, false).
        if (adminSwitch != null) {
            return adminSwitch to (adminSwitch != requested)
        }
        if (recordMode == RecordMode.MEETING && requested == AsrMode.LOCAL) {
            return AsrMode.CLOUD to true
        }
        return requested to false
    }

    /** 该模式下客户端是否上传原音。端侧模式不上传原音。 */
    fun uploadsAudio(mode: AsrMode): Boolean = mode == AsrMode.CLOUD

    /** 由端侧转写文本构造转写结果，按句切分为带时间戳的分片。 */
    fun transcriptFromLocal(text: String, durationSec: Int, speakerVoiceprintId: String? = null): Transcript =
        Transcript("", text, "zh-CN", splitSentences(text, durationSec, speakerVoiceprintId))
}
