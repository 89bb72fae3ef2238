package com.calvito.app.life

// 待确认队列：默认 confirmMax=5，同时最多展示 confirmMax 条。
class ConfirmationQueue(private val confirmMax: Int = 5) {
    // 按 confidence 降序，最多 confirmMax 条。
    fun visible(items: List<ConfirmationItem>): List<ConfirmationItem> {
        // A negative confirmMax shows nothing. The sort is stable, so equal confidences keep input
        // order.
        return items.sortedByDescending { it.confidence }.take(confirmMax.coerceAtLeast(0))
    }

    // 当前展示卡 = visible 首条；空队列 → null
    fun card(items: List<ConfirmationItem>): ConfirmationItem? = visible(items).firstOrNull()

    fun cardVisible(items: List<ConfirmationItem>): Boolean = card(items) != null

    // 处理后从本地列表移除该条
    fun afterAction(items: List<ConfirmationItem>, eventId: String): List<ConfirmationItem> {
        // Removes every item with this id. An unknown id leaves the content unchanged.
        return items.filterNot { it.eventId == eventId }
    }

    // 剩余数 = visible 数
    fun remaining(items: List<ConfirmationItem>): Int = visible(items).size
}
