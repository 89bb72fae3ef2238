/*
 * Runs the login self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.login

import com.calvito.app.runSelfTest
import org.junit.Test

class LoginSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.login.LoginSelfTestKt") }
}
