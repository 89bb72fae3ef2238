/*
 * Runs SyncEngine.runSync against fake SyncTransports on a real LocalDb, then checks what pull was
 * asked and what LocalDb holds. A run with no table list must pull once with null and store the
 * health change, reading its value string as a number. A run limited to events must not stop a
 * later full run from getting the health change.
 */
package com.calvito.app.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncEngineTest {
    @Test fun aRunWithoutTablesPullsAllAndStoresHealthRows() {
        val db = LocalDb({ "t" }, { "k" })
        val asked = mutableListOf<List<String>?>()
        val engine = SyncEngine(db, object : SyncEngine.SyncTransport {
            override fun pull(sinceCursor: String, tables: List<String>?): PullResult {
                asked += tables
                return PullResult("c1", listOf(ChangeRecord("local_health_cache", "h1", "UPSERT", 1,
                    """{"user_id":"uA","metric_type":"HR","value":"61"}""")), emptyList(), false)
            }
            override fun push(items: List<QueueItem>) = PushResult(items.size, emptyMap())
        })
        engine.runSync("uA")
        // asked gets one entry per pull call, so this means exactly one pull, with no table
        // filter.
        assertEquals(listOf(null as List<String>?), asked)
        assertEquals(listOf("HR" to 61.0), db.healthOf("uA").map { it.metricType to it.value })
    }

    @Test fun aSyncOfSomeTablesLeavesTheOthersToTheNextFullSync() {
        val db = LocalDb({ "t" }, { "k" })
        db.upsertProfile(LocalProfileRow("uA", "张三", "1234", null, "+08:00", "{}", emptyMap(), "t", 1))
        // The server's change log; a cursor is the count of changes already handed out.
        val log = listOf(
            ChangeRecord("local_health_cache", "h1", "UPSERT", 1, """{"user_id":"uA","metric_type":"HR","value":"61"}"""),
            ChangeRecord("local_events_cache", "e1", "UPSERT", 1, """{"user_id":"uA","title":"开会"}"""))
        val engine = SyncEngine(db, object : SyncEngine.SyncTransport {
            override fun pull(sinceCursor: String, tables: List<String>?) = PullResult("${log.size}",
                log.drop(sinceCursor.toIntOrNull() ?: 0).filter { tables == null || it.table in tables }, emptyList(), false)
            override fun push(items: List<QueueItem>) = PushResult(items.size, emptyMap())
        })
        engine.runSync("uA", listOf("local_events_cache"))
        assertEquals(listOf("开会"), db.eventsOf("uA").map { it.title })
        engine.runSync("uA")
        assertEquals(listOf("HR" to 61.0), db.healthOf("uA").map { it.metricType to it.value })
    }
}
