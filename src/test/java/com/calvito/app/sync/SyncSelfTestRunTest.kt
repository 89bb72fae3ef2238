/*
 * Runs the sync self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.sync

import com.calvito.app.runSelfTest
import org.junit.Test

class SyncSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.sync.SyncSelfTestKt") }
}
