/*
 * Relation kinds; only FAMILY goes to the family group.
 */
package com.calvito.app.meeting

enum class RelationKind { FAMILY, COLLEAGUE, FRIEND }
