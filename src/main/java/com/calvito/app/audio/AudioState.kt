package com.calvito.app.audio

/** 音频文件状态：LOCAL_READY → UPLOADING → READY|FAILED，FAILED 可重新上传。 */
enum class AudioState { LOCAL_READY, UPLOADING, READY, FAILED }
