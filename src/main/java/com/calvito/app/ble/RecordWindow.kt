/*
 * Finds the latest start or stop record command regardless of its state, and checks whether any
 * such command that did not fail was sent within windowSec seconds of now.
 */
package com.calvito.app.ble

class RecordWindow(
    private val windowSec: Long = 2
) {
    fun triggeredByCommand(
        receipts: List<CommandReceipt>,
        nowUtcMs: Long
    ): Boolean = receipts.any { receipt ->
        (receipt.type == CommandType.START_RECORD || receipt.type == CommandType.STOP_RECORD) &&
            receipt.state != CommandState.FAILED &&
            nowUtcMs - receipt.sentAtUtcMs <= windowSec * 1_000L
    }

    fun lastRecordCommand(receipts: List<CommandReceipt>): CommandReceipt? =
        receipts
            .filter { it.type == CommandType.START_RECORD || it.type == CommandType.STOP_RECORD }
            .maxByOrNull { it.sentAtUtcMs }

    fun usesButtonBleEvent(): Boolean = false
}
