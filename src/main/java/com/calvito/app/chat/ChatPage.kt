/*
 * Holds a chat screen's display state, a sending flag and the input draft. setContent maps an
 * empty list to EMPTY, and the retry bar follows the ERROR state.
 */
package com.calvito.app.chat

class ChatPage {
    var state: ChatPageState = ChatPageState.EMPTY
        private set
    var sending: Boolean = false
        private set
    var draft: String = ""
        private set

    val states = listOf("空", "加载中", "有内容", "出错")

    fun setEmpty() { state = ChatPageState.EMPTY }
    fun setLoading() { state = ChatPageState.LOADING }
    fun setContent(messages: List<ChatMessage>) {
        state = if (messages.isEmpty()) ChatPageState.EMPTY else ChatPageState.CONTENT
    }
    fun setError() { state = ChatPageState.ERROR }

    /** 发送中禁止重复发送；返回是否允许发送。 */
    fun beginSend(): Boolean { if (sending) return false; sending = true; return true }
    /**
     * Call this after each beginSend that returned true, or every later beginSend returns false.
     */
    fun endSend() { sending = false }

    /** 保存输入框草稿。 */
    fun keepDraft(text: String) { draft = text }

    val retryBarAvailable: Boolean
        get() = state == ChatPageState.ERROR
}
