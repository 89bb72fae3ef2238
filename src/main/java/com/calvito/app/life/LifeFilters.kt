/*
 * Picks events by status group or title keyword, keeping input order; forGroup backs the per-tab
 * lists and toConfirm.
 */
package com.calvito.app.life

object LifeFilters {
    fun forGroup(events: List<LifeEvent>, group: StatusGroup): List<LifeEvent> {
        // Builds the status set once so the filter does no repeated list scans.
        val wanted = StatusGroups.statuses(group).toSet()
        return events.filter { it.status in wanted }
    }

    fun toConfirm(events: List<LifeEvent>) = forGroup(events, StatusGroup.CONFIRM)

    /** 按标题是否包含主题的前 4 个字符（忽略大小写）筛选相关事件 */
    fun relatedForTopic(events: List<LifeEvent>, topic: String) =
        events.filter { e -> e.title.contains(topic.take(4), ignoreCase = true) }
}
