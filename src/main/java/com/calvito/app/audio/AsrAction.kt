package com.calvito.app.audio

/** 下一步应执行的动作。 */
enum class AsrAction { SUBMIT, POLL, RESUME, DONE, DEAD }
