/*
 * Value holder that WalkRules.snap fills with state, timers and hits.
 */
package com.calvito.app.walk

data class WalkSnap(
    val state: WalkState, val silenceMs: Long, val recMs: Long,
    val hits: Int, val cooldownLeftMs: Long,
)
