/*
 * Runs the meeting self-test checks through the shared runSelfTest helper.
 */
package com.calvito.app.meeting

import com.calvito.app.runSelfTest
import org.junit.Test

class MeetingSelfTestRunTest {
    @Test fun everyCheckPasses() { runSelfTest("com.calvito.app.meeting.MeetingSelfTestKt") }
}
