package com.calvito.app.audio

import android.Manifest
import android.app.Application
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PhoneRecorderTest {
    @After fun clearMicrophone() = ShadowAudioRecord.clearSource()

    @Test fun recordsTheMicrophoneToAWav() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone: a square wave at half of full scale, delivered in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (i % 2 == 0) 16_384 else -16_384
                return sizeInShorts
            }
        })
        val rec = PhoneRecorder(app)
        val file = rec.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (rec.pcmWritten < 32_000 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(rec.isRecording && rec.seconds >= 1)
        assertEquals(50, rec.level)
        val slice = rec.pcmSlice(0, 8)
        assertArrayEquals(byteArrayOf(0, 0x40, 0, 0xC0.toByte(), 0, 0x40, 0, 0xC0.toByte()), slice)
        val sliceWav = rec.writeSliceWav(slice, "slice.wav")!!
        assertEquals(WavInfo(44, 1, 1, 16_000, 32_000, 2, 16, 8), WavHeader.parse(sliceWav.readBytes()))

        assertEquals(file, rec.stop())
        assertEquals(0, rec.level)
        val info = WavHeader.parse(file.readBytes())
        assertEquals(file.length() - 44, info.dataSize)
        assertTrue(info.dataSize >= 32_000)
    }
}
