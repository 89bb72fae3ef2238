/*
 * Derives bell-icon badge state from two pending counts; numbers() lists, in fixed order, only the
 * counts above zero.
 */
package com.calvito.app.sync

/**
 * BellBadge：钟铃图标的角标计算纯函数。
 * • 确认队列 = 确认队列中的待确认数；
 * • 待办确认 = 待办确认数。
 */
data class BellBadge(val confirmQueue: Int, val todoConfirm: Int) {
    /** 非零才显示数字 */
    val showConfirmQueue: Boolean get() = confirmQueue > 0
    val showTodoConfirm: Boolean get() = todoConfirm > 0
    /** 两项均为零 → 灰色铃铛·无红点 */
    val grayBellNoDot: Boolean get() = confirmQueue == 0 && todoConfirm == 0
    /** 显示的数字列表（顺序：确认队列 / 待办确认） */
    fun numbers(): List<Int> = listOfNotNull(
        if (showConfirmQueue) confirmQueue else null,
        if (showTodoConfirm) todoConfirm else null,
    )
}
