/*
 * Builds the chat_turns row as a JSON string by hand and queues it under the user's id; the
 * returned ChatTurn carries the same id and state.
 */
package com.calvito.app.chat

import com.calvito.app.sync.LocalDb
import java.util.UUID

/** 一轮对话结束：本地记 chat_turns（PENDING_SYNC）并交给同步队列；事件由服务端抽取。 */
class TurnRecorder(private val db: LocalDb, private val userId: String) {
    fun recordTurn(userText: String, assistantText: String): ChatTurn {
        val turn = ChatTurn("turn-${UUID.randomUUID()}", "PENDING_SYNC")
        db.enqueue(userId, "chat_turns", "INSERT",
            """{"id":${q(turn.id)},"user_text":${q(userText)},"assistant_text":${q(assistantText)},"state":${q(turn.state)}}""")
        return turn
    }

    /**
     * Backslashes are escaped first, so those added for quotes and control characters aren't
     * doubled.
     */
    private fun q(s: String): String = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""
}
