/*
 * Two-step unbind. request stores the clock time only when the status is BOUND, and confirm
 * succeeds only within windowMs of that time. Both confirm outcomes and cancel clear the stored
 * time, so each request allows one confirm attempt.
 */
package com.calvito.app.ble

/**
 * 解除绑定两次确认：首次请求生成警示清单；
 * 确认窗口（默认 60 秒）内未完成确认 → 确认失败。
 */
class UnbindConfirmation(private val clock: Clock, private val windowMs: Long = 60_000L) {
    private var requestedAtUtcMs: Long? = null

    /** 已绑定 → 记录请求时间并返回警示清单；否则返回 null。 */
    fun request(currentStatus: BindStatus): UnbindPrompt? {
        if (currentStatus != BindStatus.BOUND) return null
        requestedAtUtcMs = clock.nowMs()
        return UnbindPrompt(
            confirmRequired = true,
            confirmWindowSec = windowMs / 1000,
            warningText = listOf("历史数据仍归本人", "不再接收手环数据"),
        )
    }

    /** 窗口内确认才放行；超时或未请求返回 false。 */
    fun confirm(nowUtcMs: Long = clock.nowMs()): Boolean {
        val requestedAt = requestedAtUtcMs ?: return false
        // The bound is inclusive, so a confirm exactly 60,000 ms after the request still succeeds.
        return if (nowUtcMs - requestedAt <= windowMs) {
            requestedAtUtcMs = null  // 确认后窗口关闭
            true
        } else {
            requestedAtUtcMs = null  // 超时取消
            false
        }
    }

    fun cancel() {
        requestedAtUtcMs = null
    }
}
