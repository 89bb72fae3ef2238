package com.calvito.app.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 手环实时音频流（RingLink.startStreamCapture 落盘的 .raw）封装成 Ogg Opus 文件。
 *
 * RingLink writes the stream payloads back to back with no length or separator, as the SDK's own
 * stream segments (*.opus) are: constant-size Opus packets. Each packet starts with a TOC byte
 * whose frame length, stereo and frame-count bits stay the same through such a stream (the
 * bandwidth may change), so the packet size is the shortest step that divides the file and finds
 * a TOC of the first one's kind at every step. Pages follow RFC 7845: OpusHead and OpusTags on a
 * page each (the two that Mp3Kit.oggPackets skips), then one packet per page.
 */
object RingAudio {
    /** 录音采样率（OpusHead 的 input sample rate，仅供参考；解码总是 48kHz）。 */
    const val INPUT_RATE = 16000

    private val CRC = IntArray(256) { i ->
        var r = i shl 24
        repeat(8) { r = if (r < 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
        r
    }

    /** .raw → .ogg；成功返回 [out]，文件不足一个包返回 null。 */
    fun rawToOgg(raw: File, out: File): File? {
        val d = raw.readBytes()
        if (d.size < 2) return null
        val size = (2..d.size).first { n -> d.size % n == 0 && (0 until d.size step n).all { kind(d[it]) == kind(d[0]) } }
        // An Opus packet holds at most 48 frames of 1275 bytes.
        if (size > 48 * 1275) return null
        val channels = if (d[0].toInt() and 0x04 != 0) 2 else 1
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".toByteArray())
            .put(1).put(channels.toByte()).putShort(0).putInt(INPUT_RATE).putShort(0).put(0).array()
        val vendor = "calvito".toByteArray()
        val tags = ByteBuffer.allocate(16 + vendor.size).order(ByteOrder.LITTLE_ENDIAN).put("OpusTags".toByteArray())
            .putInt(vendor.size).put(vendor).putInt(0).array()
        val serial = raw.name.hashCode()
        out.outputStream().buffered().use { o ->
            o.write(page(serial, 0, 0x02, 0, head))
            o.write(page(serial, 1, 0, 0, tags))
            var granule = 0L
            for (i in 0 until d.size / size) {
                val pkt = d.copyOfRange(i * size, (i + 1) * size)
                granule += samples48k(pkt)
                o.write(page(serial, i + 2, if ((i + 1) * size == d.size) 0x04 else 0, granule, pkt))
            }
        }
        return out
    }

    /** TOC 字节 config 对应的单帧时长（48kHz 采样数，RFC 6716 §3.1）。 */
    private fun frameSamples(toc: Int): Int {
        val config = toc shr 3
        return when {
            config < 12 -> intArrayOf(480, 960, 1920, 2880)[config % 4]
            config < 16 -> intArrayOf(480, 960)[config % 2]
            else -> intArrayOf(120, 240, 480, 960)[config % 4]
        }
    }

    private fun kind(b: Byte): Int = (b.toInt() and 0xff).let { frameSamples(it) * 8 + (it and 7) }

    /** 一个 Opus 包的时长（48kHz 采样数）：单帧时长 × 帧数码给出的帧数。 */
    private fun samples48k(pkt: ByteArray): Int {
        val toc = pkt[0].toInt() and 0xff
        return frameSamples(toc) * when (toc and 3) { 0 -> 1; 3 -> pkt[1].toInt() and 0x3f; else -> 2 }
    }

    /** 一页 Ogg：27 字节页头 + lacing 表 + 包数据，CRC 按 Ogg 的 0x04C11DB7（不反射、初值 0）。 */
    private fun page(serial: Int, seq: Int, flags: Int, granule: Long, packet: ByteArray): ByteArray {
        val full = packet.size / 255
        val lacing = ByteArray(full + 1) { if (it < full) -1 else (packet.size % 255).toByte() }
        val b = ByteBuffer.allocate(27 + lacing.size + packet.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("OggS".toByteArray()).put(0).put(flags.toByte()).putLong(granule).putInt(serial).putInt(seq)
            .putInt(0).put(lacing.size.toByte()).put(lacing).put(packet).array()
        var crc = 0
        for (x in b) crc = (crc shl 8) xor CRC[(crc ushr 24) xor (x.toInt() and 0xff)]
        ByteBuffer.wrap(b, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc)
        return b
    }
}
