package com.calvito.app.audio

/** 一次录音的分类：MEETING=窗口内有 START_RECORD；LISTEN=有时间线记录但窗口内未命中；UNKNOWN=无证据。 */
enum class RecordMode { MEETING, LISTEN, UNKNOWN }
