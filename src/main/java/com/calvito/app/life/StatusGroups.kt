/*
 * Groups event status codes into four groups in a fixed order and looks them up both ways: the
 * group of a code, the codes of a group, and the sorted set of all codes.
 */
package com.calvito.app.life

object StatusGroups {
    val map: Map<StatusGroup, List<String>> = linkedMapOf(
        StatusGroup.TODO to listOf("1", "3"),
        StatusGroup.DONE to listOf("4", "6", "7", "9"),
        StatusGroup.EXPIRED to listOf("5", "8"),
        StatusGroup.CONFIRM to listOf("2")
    )
    /**
     * Returns the first group whose list holds the code; a null or unknown code returns null.
     */
    fun of(code: String?): StatusGroup? = map.entries.firstOrNull { code in it.value }?.key
    fun statuses(group: StatusGroup): List<String> = map[group] ?: emptyList()
    fun all(): List<String> = map.values.flatten().distinct().sorted()
    // True when every status code belongs to exactly one group.
    fun isPartition(): Boolean {
        val all = EventStatus.entries.map { it.code }
        val flat = map.values.flatten()
        return flat.size == flat.distinct().size && flat.sorted() == all.sorted()
    }
    /**
     * This literal set equals the DONE and EXPIRED codes combined.
     */
    fun isTerminal(code: String?): Boolean = code in setOf("4","5","6","7","8","9")
}
