package com.calvito.app.sync

/**
 * 首页顶栏测量中红点闪烁（1Hz）+ 文字状态。
 * text=null 即不显示红点；blinkHz 1=闪 0=静。
 * 录音中覆盖测量：顶栏文本优先"录音中"，否则展示测量中文本。
 */
data class TopBarStatus(
    val recording: Boolean,
    val measuring: String?   // null=非测量中
) {
    val text: String? get() = if (recording) "录音中" else measuring
    /**
     * It blinks while recording or measuring; recording text overrides the measuring text.
     */
    val blinkHz: Int get() = if (text != null) 1 else 0 // 1Hz 闪；静不闪
}
