package com.calvito.app.walk

/**
 * 步行语音控制命令：VAD(能量门限) + 声纹 → WalkRules 状态机 → WalkCmd。
 */

enum class WalkCmd { NONE, START, STOP }
