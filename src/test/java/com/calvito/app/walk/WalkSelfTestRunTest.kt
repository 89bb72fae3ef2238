package com.calvito.app.walk

import android.Manifest
import android.media.AudioRecord
import com.calvito.app.runSelfTest
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class WalkSelfTestRunTest {
    @Test fun everyCheckPasses() { assertTrue(runSelfTest("com.calvito.app.walk.WalkSelfTestKt").contains("DONE checks=17")) }

    /** WalkMonitor is an object: it forgets the app of the test before and of this one. */
    @Before @After fun forgetApp() {
        WalkMonitor.stop()
        ShadowAudioRecord.clearSource()
        WalkMonitor::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, null)
    }

    @Test fun monitoringStartsAgainAfterAMicrophoneReadError() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val failed = AtomicBoolean()
        // The monitor's first read fails as when the audio device is lost (a recorder another test left running reads
        // from the same source); later reads hear a square wave at half of full scale.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                if (Thread.currentThread().name == "walk-monitor" && failed.compareAndSet(false, true)) {
                    return AudioRecord.ERROR_DEAD_OBJECT
                }
                Thread.sleep(n / 16L)
                for (i in 0 until n) a[off + i] = if (i % 2 == 0) 16_384 else -16_384
                return n
            }
        })
        WalkMonitor.init(app)
        assertTrue(WalkMonitor.start())
        val deadline = System.currentTimeMillis() + 5_000
        while (WalkMonitor.running && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(WalkMonitor.running)
        assertTrue(WalkMonitor.start())
        while (WalkMonitor.level == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(50, WalkMonitor.level)
    }
}
