package com.calvito.app.audio

/** 端云 ASR 任务状态。 */
enum class AsrTaskState { CREATED, SUBMITTED, RUNNING, SUCCEEDED, FAILED, DEAD }
