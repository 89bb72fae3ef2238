package com.calvito.app.audio

/** 媒体/转写服务接口抽象。 */
interface AudioApi {
    /** 预注册录音，得到上传票据。 */
    fun register(meta: RecordingMeta, idempotencyKey: String): UploadTicket

    /** 获取远端音频文件快照。 */
    fun detail(audioFileId: String): AudioFileSnapshot

    /** 按票据上传音频数据。 */
    fun upload(uploadUrl: String, bytes: ByteArray): Boolean

    /** 发起 ASR 任务。 */
    fun submitAsr(
        audioFileId: String,
        engine: String,
        mode: AsrMode,
        idempotencyKey: String,
        language: String = "zh-CN"
    ): AsrTask

    /** 查询 ASR 任务状态。 */
    fun task(asrTaskId: String): AsrTask

    /** 获取转写结果。 */
    fun transcript(asrTaskId: String): Transcript

    /** 声纹列表。 */
    fun voiceprints(): List<Voiceprint>

    /** 由语音样本创建声纹。 */
    fun createVoiceprint(name: String, ownerType: String, sampleAudioId: String, idempotencyKey: String): Voiceprint

    /** 文本转语音。 */
    fun synthesize(text: String, voiceprintId: String, speed: Double = 1.0, idempotencyKey: String): TtsResult
}
