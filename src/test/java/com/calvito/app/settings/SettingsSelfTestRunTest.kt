/*
 * Runs the settings self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.settings

import com.calvito.app.runSelfTest
import org.junit.Test

class SettingsSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.settings.SettingsSelfTestKt") }
}
