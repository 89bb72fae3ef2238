/*
 * The three outcomes for the today screen: rows to show, an empty prompt, or an error that still
 * carries cached rows.
 */
package com.calvito.app.calvito

sealed class ScreenState {
    data class Content(val rows: List<TodoRow>) : ScreenState()

    data class Empty(
        val message: String = "今天没有待办",
        val action: String = "去看看日历",
    ) : ScreenState()

    data class Error(
        val reason: String,
        val cached: List<TodoRow>,
        val retry: String = "重试",
    ) : ScreenState() {
        val offlineLabel: String
            get() = "离线数据"
    }
}
