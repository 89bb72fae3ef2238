package com.calvito.app.calvito

object TodoBoard {
    /**
     * Dated rows come first, ordered by deadline text, then undated ones, with eventId breaking
     * ties.
     */
    fun sorted(rows: List<TodoRow>): List<TodoRow> =
        rows.sortedWith(
            compareBy<TodoRow> { it.deadlineAt == null }
                .thenBy { it.deadlineAt.orEmpty() }
                .thenBy { it.eventId },
        )

    fun markDone(row: TodoRow, terminalStatus: String): TodoRow =
        row.copy(status = terminalStatus, strikethrough = true)

    fun actions(): List<TodoAction> = TodoAction.entries

    fun askPrefill(row: TodoRow): String = row.title.trim()

    fun canAsk(row: TodoRow): Boolean = askPrefill(row).isNotEmpty()

    fun deleteNeedsConfirm(): Boolean = true
}
