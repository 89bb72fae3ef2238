/*
 * Runs the health self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.health

import com.calvito.app.runSelfTest
import org.junit.Test

class HealthSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.health.HealthSelfTestKt") }
}
