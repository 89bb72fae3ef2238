package com.calvito.app.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncEngineTest {
    @Test fun aRunWithoutTablesPullsAllAndAppliesRowsAsClean() {
        var n = 0
        val db = LocalDb({ "t" }, { "k${n++}" })
        db.upsertProfile(LocalProfileRow("uA", null, null, null, null, null, emptyMap(), "t", 1))
        db.upsertEvent(LocalEventRow("e0", "uA", null, null, null, null, null, dirty = 1))
        db.enqueue("uA", "events", "INSERT", "{}")
        val asked = mutableListOf<Pair<String, List<String>?>>()
        val engine = SyncEngine(db, object : SyncEngine.SyncTransport {
            override fun pull(sinceCursor: String, tables: List<String>?): PullResult {
                asked += sinceCursor to tables
                return PullResult("c1", listOf(
                    ChangeRecord("local_health_cache", "h1", "UPSERT", 1, """{"user_id":"uA","metric_type":"HR","value":"61"}"""),
                    ChangeRecord("local_events_cache", "e1", "UPSERT", 1, """{"user_id":"uA","title":"会"}""")), emptyList(), false)
            }
            override fun push(items: List<QueueItem>) = PushResult(items.size, emptyMap())
        })
        val out = engine.runSync("uA")
        assertEquals(listOf("" to null as List<String>?), asked)
        assertEquals(2 to 1, out.pulledChanges to out.pushed)
        assertEquals(listOf(0), db.healthOf("uA").map { it.dirty })
        assertEquals(setOf("e0" to 0, "e1" to 0), db.eventsOf("uA").map { it.eventId to it.dirty }.toSet())
        assertEquals("c1", db.cursor("uA", "sync"))
        assertEquals(0, db.queueSize())
    }
}
