package com.calvito.app.chat

/** 本地 chat_turns 记录。 */
data class ChatTurn(val id: String, val state: String)
