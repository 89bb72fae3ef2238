package com.calvito.app.walk

import com.calvito.app.runSelfTest
import org.junit.Assert.assertTrue
import org.junit.Test

class WalkSelfTestRunTest {
    @Test fun everyCheckPasses() { assertTrue(runSelfTest("com.calvito.app.walk.WalkSelfTestKt").contains("DONE checks=17")) }
}
