package com.calvito.app.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs the BleSelfTest program in a child JVM, since a failing check ends its process. */
class BleSelfTestRunTest {
    @Test fun allChecksPass() {
        val java = System.getProperty("java.home") + "/bin/java"
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.calvito.app.ble.BleSelfTestKt")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        assertTrue(out, out.contains("checks=27 FAIL=0"))
    }
}
