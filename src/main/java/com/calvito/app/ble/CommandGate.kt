/*
 * Holds a new command while an earlier one may still be awaiting its ack: inFlight finds the
 * blocking receipt and waitMsBeforeSend turns its age into a wait.
 */
package com.calvito.app.ble

/**
 * 同设备有未决命令时，用串行化等待决定下一条命令何时可发。
 * 纯函数：给定近期回执列表与当前时刻，返回需等待的毫秒数（0 = 可立即发）。
 */
class CommandGate(private val ackTimeoutSec: Long = 10) {

    /**
     * Returns the first PENDING or SENT receipt in list order whose age is within the timeout,
     * inclusive.
     */
    fun inFlight(receipts: List<CommandReceipt>, nowUtcMs: Long): CommandReceipt? =
        receipts.firstOrNull { r ->
            (r.state == CommandState.PENDING || r.state == CommandState.SENT) &&
                (nowUtcMs - r.sentAtUtcMs) <= ackTimeoutSec * 1000
        }

    /** 距窗口结束还要等多少毫秒；无未决命令返回 0。 */
    fun waitMsBeforeSend(receipts: List<CommandReceipt>, nowUtcMs: Long): Long {
        val inFlight = inFlight(receipts, nowUtcMs) ?: return 0
        val deadline = inFlight.sentAtUtcMs + ackTimeoutSec * 1000
        val remaining = deadline - nowUtcMs
        // At an age of exactly the timeout, the receipt still matches, but remaining is 0.
        return if (remaining > 0) remaining else 0
    }
}
