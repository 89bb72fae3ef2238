/*
 * Test clock whose time moves only by assignment or advance.
 */
package com.calvito.app.ble

internal class FakeClock(var now: Long = 1_000_000) : Clock { override fun nowMs() = now; fun advance(ms: Long) { now += ms } }
