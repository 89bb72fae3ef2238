/*
 * The four page states that ChatPage switches between.
 */
package com.calvito.app.chat

enum class ChatPageState { EMPTY, LOADING, CONTENT, ERROR }
