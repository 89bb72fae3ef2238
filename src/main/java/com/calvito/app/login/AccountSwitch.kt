/*
 * Logs out by wiping local tables, then reports the wiped counts and the queue size left
 * afterwards.
 */
package com.calvito.app.login

import com.calvito.app.sync.LocalDb

class AccountSwitch(private val db: LocalDb, private val currentUserId: () -> String) {
    data class Result(val wipedTables: Map<String,Int>, val keptQueueForPrevUser: Int, val mediaDirsPerUser: Boolean = true)
    fun logout(): Result {
        val prev = currentUserId()
        val wiped = db.wipeForAccountSwitch()
        return Result(wiped, db.queueSize())
    }
    /**
     * Media paths are keyed by user id, so "u1" gives "media/u1/".
     */
    fun mediaDir(userId: String) = "media/$userId/"
}
