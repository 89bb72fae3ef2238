/*
 * Holds one relation of a user, tagged with its kind for grouping.
 */
package com.calvito.app.meeting

data class RelationEntry(
    val userId: String,
    val displayName: String,
    val kind: RelationKind,
)
