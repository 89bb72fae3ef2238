/*
 * Runs the life self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.life

import com.calvito.app.runSelfTest
import org.junit.Test

class LifeSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.life.LifeSelfTestKt") }
}
