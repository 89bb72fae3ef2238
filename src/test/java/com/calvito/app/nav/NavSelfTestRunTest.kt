/*
 * Runs the nav self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.nav

import com.calvito.app.runSelfTest
import org.junit.Test

class NavSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.nav.NavSelfTestKt") }
}
