package com.calvito.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse

/**
 * Runs a self-test program's main in a child JVM, so its exitProcess can't end the test JVM.
 * Fails on a non-zero exit or any FAIL line; returns what the program printed.
 */
fun runSelfTest(mainClass: String): String {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    assertEquals(out, 0, p.waitFor())
    assertFalse(out, out.lines().any { it.startsWith("FAIL") })
    return out
}
