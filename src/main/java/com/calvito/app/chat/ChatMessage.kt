/*
 * Chat message with an id, a role string and its text.
 */
package com.calvito.app.chat

data class ChatMessage(val id: String, val role: String, val text: String)
