/*
 * Records one turn whose texts hold quotes, a backslash and a newline, then checks that LocalDb
 * queued a single chat_turns INSERT whose JSON payload gives back both texts unchanged, with the
 * turn's id and PENDING_SYNC state.
 */
package com.calvito.app.chat

import com.calvito.app.sync.LocalDb
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class TurnRecorderTest {
    @Test fun aTurnGoesToTheSyncQueueWithItsTextsIntact() {
        var n = 0
        val db = LocalDb({ "t" }, { "k${n++}" })
        val turn = TurnRecorder(db, "uA").recordTurn("他说\"好\"\\", "第一行\n第二行")
        val item = db.pendingQueue("uA").single()
        assertEquals("chat_turns" to "INSERT", item.tableName to item.op)
        val json = JSONObject(item.payloadJson)
        assertEquals(listOf(turn.id, "他说\"好\"\\", "第一行\n第二行", "PENDING_SYNC"),
            listOf("id", "user_text", "assistant_text", "state").map(json::getString))
    }
}
