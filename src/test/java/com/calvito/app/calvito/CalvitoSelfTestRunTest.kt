package com.calvito.app.calvito

import com.calvito.app.runSelfTest
import org.junit.Test

class CalvitoSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.calvito.CalvitoSelfTestKt") }
}
