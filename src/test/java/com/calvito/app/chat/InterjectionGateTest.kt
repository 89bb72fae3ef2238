/*
 * Checks that after ignore() or timeout() follows an accepted request, mayRequest refuses that
 * same event for the rest of the day while a new event id passes, and accepts it again once the
 * day supplier gives another day.
 */
package com.calvito.app.chat

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InterjectionGateTest {
    @Test fun anEventIgnoredOrLeftToTimeOutIsNotAskedAgainThatDay() {
        var now = 0L
        var day = "2026-12-16"
        val gate = InterjectionGate({ now }, { day })
        val ignored = InterjectionRequest("evt-1", "r")
        val timedOut = InterjectionRequest("evt-2", "r")
        assertTrue(gate.onRequest(ignored)); gate.ignore()
        assertTrue(gate.onRequest(timedOut)); gate.timeout()
        now = 60
        assertFalse(gate.mayRequest(ignored))
        assertFalse(gate.mayRequest(timedOut))
        assertTrue(gate.mayRequest(InterjectionRequest("evt-3", "r")))
        day = "2026-12-17"
        assertTrue(gate.mayRequest(ignored))
    }
}
