/*
 * Splits relation entries into a family group and a team group by kind, keeping a person who
 * appears in both. The groups are recomputed on each access.
 */
package com.calvito.app.meeting

/**
 * 关系入口。
 * 家人个人共享与团队共享分两组展示；同一个用户可以同时出现在两组，互不合并。
 */
data class RelationGroups(
    val entries: List<RelationEntry>,
    val emergencyContacts: List<String>,
) {
    /** 家人共享组 */
    val familyGroup: List<RelationEntry>
        get() = entries.filter { it.kind == RelationKind.FAMILY }

    /** 团队组：除家人外的关系 */
    val teamGroup: List<RelationEntry>
        get() = entries.filter { it.kind != RelationKind.FAMILY }

    /** 两组入口标题 */
    val sectionTitles: List<String>
        get() = listOf("家人共享", "团队")

    /** 同一人既是家人又是同事 → 两组各出现一次，不合并 */
    fun duplicatedBetweenGroups(): Boolean {
        // Compares sets of user ids, so repeats within one group count once. With no FAMILY
        // entries the intersection is empty and the result is false.
        val familyIds = familyGroup.map { it.userId }.toSet()
        val teamIds = teamGroup.map { it.userId }.toSet()
        return familyIds.intersect(teamIds).isNotEmpty() // 非空：同一人在两组各出现（不合并）
    }

    /** 紧急联系人单独一块，不进关系表 */
    val contactsInRelationTable: Boolean
        get() = false
}
