package com.calvito.app.chat

import com.calvito.app.runSelfTest
import org.junit.Test

class ChatSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.chat.ChatSelfTestKt") }
}
