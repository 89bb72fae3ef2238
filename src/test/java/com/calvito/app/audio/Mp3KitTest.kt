package com.calvito.app.audio

import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class Mp3KitTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun toneBytes(samples: Int, rate: Int): ByteArray {
        val b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) b.putShort((8000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        return b.array()
    }

    private fun wav(name: String) = tmp.newFile(name).apply { writeBytes(WavHeader.build(toneBytes(16_000, 16_000), 16_000, 1)) }

    /** Constant-size Opus packets as the ring streams them: 20 ms CELT, the first at a narrower band. */
    private fun ringPackets() = List(50) { i ->
        Random(i).nextBytes(40).also { it[0] = if (i == 0) 0x98.toByte() else 0xF8.toByte() }
    }

    /** An MPEG-2 layer III frame header at 16 kHz and 48 kbps. */
    private fun assertMp3(f: File) {
        val b = f.readBytes()
        assertTrue(b.size > 200)
        assertEquals(0xFFF3, (b[0].toInt() and 0xff shl 8) or (b[1].toInt() and 0xff))
        assertEquals(0x68, b[2].toInt() and 0xFC)
    }

    @Test fun wavBecomesMp3() {
        val src = wav("a.wav")
        val mp3 = Mp3Kit.toMp3(src)!!
        assertEquals("a.mp3", mp3.name)
        assertMp3(mp3)
        assertFalse(src.exists())
    }

    @Test fun ringRawBecomesMp3ThroughOgg() {
        val raw = tmp.newFile("ringraw_1.raw").apply { writeBytes(ringPackets().reduce(ByteArray::plus)) }
        // Robolectric has no Opus decoder: its extractor hands out these samples for the Ogg file
        // that toMp3 writes, and its codec passes them through as 48 kHz PCM.
        val ogg = File(raw.parentFile, "ringraw_1.raw.tmp.ogg")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ogg.absolutePath),
            MediaFormat.createAudioFormat("audio/opus", 48_000, 1), toneBytes(48_000, 48_000))
        val mp3 = Mp3Kit.toMp3(raw)!!
        assertEquals("ringraw_1.mp3", mp3.name)
        assertMp3(mp3)
        assertFalse(raw.exists())
        assertFalse(ogg.exists())
    }

    @Test fun sweepConvertsTheFolderAndKeepsWhatFails() {
        val dir = tmp.root
        wav("a.wav"); wav("b.wav")
        val broken = tmp.newFile("c.wav").apply { writeBytes(ByteArray(20)) }
        val note = tmp.newFile("note.txt").apply { writeText("x") }
        assertEquals(2, Mp3Kit.sweep(dir))
        assertEquals(setOf("a.mp3", "b.mp3", "c.wav", "note.txt"), dir.list()!!.toSet())
        assertTrue(broken.exists() && note.exists())
        assertEquals(0, Mp3Kit.sweep(File(dir, "missing")))
    }

    @Test fun rawToOggWrapsEachRingPacketInAnOggOpusPage() {
        val packets = ringPackets()
        val raw = tmp.newFile("r.raw").apply { writeBytes(packets.reduce(ByteArray::plus)) }
        val ogg = RingAudio.rawToOgg(raw, tmp.newFile("r.ogg"))!!
        val got = Mp3Kit.oggPackets(ogg)
        assertEquals(packets.size, got.size)
        packets.indices.forEach { assertArrayEquals(packets[it], got[it]) }

        val d = ogg.readBytes()
        var pos = 0
        val pages = mutableListOf<Triple<Int, Long, ByteArray>>()   // flags, granule, payload
        while (pos < d.size) {
            val h = ByteBuffer.wrap(d, pos, 27).order(ByteOrder.LITTLE_ENDIAN)
            val n = d[pos + 26].toInt() and 0xff
            val len = (0 until n).sumOf { d[pos + 27 + it].toInt() and 0xff }
            val page = d.copyOfRange(pos, pos + 27 + n + len)
            val crc = h.getInt(pos + 22)
            page.fill(0, 22, 26)
            assertEquals(oggCrc(page), crc)
            pages += Triple(d[pos + 5].toInt(), h.getLong(pos + 6), page.copyOfRange(27 + n, page.size))
            pos += page.size
        }
        assertEquals("OpusHead", String(pages[0].third, 0, 8))
        assertEquals(1, pages[0].third[9].toInt())          // mono
        assertEquals("OpusTags", String(pages[1].third, 0, 8))
        assertEquals(2, pages[0].first)                     // beginning of stream
        assertEquals(4, pages.last().first)                 // end of stream
        assertEquals(50 * 960L, pages.last().second)        // 50 packets of 20 ms at 48 kHz
    }

    @Test fun aRawTooShortForAPacketIsNotConverted() {
        val raw = tmp.newFile("x.raw").apply { writeBytes(byteArrayOf(0x78)) }
        assertNull(RingAudio.rawToOgg(raw, File(tmp.root, "x.ogg")))
        assertNull(Mp3Kit.toMp3(raw))
        assertTrue(raw.exists())
    }

    /** Ogg's CRC-32, bit by bit: polynomial 0x04C11DB7, not reflected, starting at 0. */
    private fun oggCrc(b: ByteArray): Int {
        var c = 0
        for (x in b) {
            c = c xor ((x.toInt() and 0xff) shl 24)
            repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
        }
        return c
    }
}
