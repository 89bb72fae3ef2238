package com.calvito.app.sync

/** SSE 重连器：onDisconnected 返回下次重连等待秒（退避序列 1/2/5/15，超出后沿用末项），恢复后 reset。 */
class SseReconnector {
    val backoffSec = listOf(1, 2, 5, 15)
    val pollIntervalSec = 30
    val maxAttempts = 5
    var attempts = 0
        private set
    var degraded = false
        private set

    /** 断开一次：返回下次重连等待秒；累计达 maxAttempts 标 degraded 并返回 pollIntervalSec 轮询间隔。 */
    fun onDisconnected(): Int {
        attempts += 1
        // Disconnects 1–4 wait 1, 2, 5 and 15 s; from the fifth on, degraded is set and the 30 s
        // poll interval is returned.
        if (attempts >= maxAttempts) {
            degraded = true
            return pollIntervalSec
        }
        return backoffSec[(attempts - 1).coerceIn(0, backoffSec.size - 1)]
    }

    /** 连接恢复 → 计数重置、degraded 取消（静默恢复）。 */
    fun onRecovered() {
        attempts = 0
        degraded = false
    }

    fun reset() {
        attempts = 0
        degraded = false
    }
}
