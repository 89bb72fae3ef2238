package com.calvito.app.audio

/** 转写路由：本地端直接上报转写文本（不上传原音），或云端做 ASR。 */
enum class AsrMode { LOCAL, CLOUD }
