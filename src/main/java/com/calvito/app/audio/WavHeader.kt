/*
 * Builds, parses, checks and repairs the fixed 44-byte RIFF/WAV header around raw PCM, using the
 * little-endian helpers at the bottom for every field. build writes each field at its fixed
 * offset. parse reads the same offsets back and throws IllegalArgumentException with a readable
 * message at the first inconsistency. verify turns that exception into an (ok, reason) pair and
 * adds optional rate and channel checks. repair rewrites only the two size fields of a file from
 * its real length. The object holds no mutable state, so calls can come in any order.
 */
package com.calvito.app.audio

import java.io.File
import java.io.RandomAccessFile

/**
 * RIFF/WAV 标准 44 字节头的构建 + 解析 + 校验。纯字节，不碰 Android API。
 *
 * 布局（全部 little-endian）：
 *   0   "RIFF"
 *   4   riffSize = 36 + dataSize
 *   8   "WAVE"
 *   12  "fmt "
 *   16  u32 = 16            (fmt 块长度)
 *   20  u16 = 1             (audio_format, 1 = PCM)
 *   22  u16 = channels      (1 = mono)
 *   24  u32 = rateHz
 *   28  u32 = byteRate      = rateHz * channels * bits/8
 *   32  u16 = blockAlign    = channels * bits/8
 *   34  u16 = bits
 *   36  "data"
 *   40  u32 = dataSize      (音频字节数，不含 44B 头)
 *   44  PCM data ...
 */
object WavHeader {
    /**
     * Both the header length and the offset where PCM starts; parse and repair read this many
     * bytes before any field.
     */
    const val SIZE = 44
    private const val PCM = 1

    /**
     * 期望音频字节数 = rateHz * channels * (bits/8) * 秒。
     */
    fun expectedPcmBytes(rateHz: Int, channels: Int, bits: Int, seconds: Int): Long =
        rateHz.toLong() * channels * (bits / 8) * seconds

    /** 把已剥 header 的裸 PCM 套上标准 44 字节头。纯函数。 */
    fun build(pcm: ByteArray, rateHz: Int, channels: Int, bits: Int = 16): ByteArray {
        // Computed as Long so a large rate times channels cannot overflow Int; e.g. 16000 Hz mono
        // 16-bit gives byteRate 32000 and blockAlign 2.
        val byteRate = rateHz.toLong() * channels * (bits / 8)
        val blockAlign = channels * (bits / 8)
        val dataSize = pcm.size.toLong()
        val out = ByteArray(SIZE + pcm.size)

        putAscii(out, 0, "RIFF")
        // 36 is the header minus the 8 bytes of "RIFF" and this size field; e.g. 320000 PCM bytes
        // give riffSize 320036 and an output of 320044 bytes.
        putU32(out, 4, 36 + dataSize)
        putAscii(out, 8, "WAVE")
        putAscii(out, 12, "fmt ")
        putU32(out, 16, 16)                 // fmt 块长度
        putU16(out, 20, PCM)                // audio_format=1
        putU16(out, 22, channels)
        putU32(out, 24, rateHz.toLong())
        putU32(out, 28, byteRate)
        putU16(out, 32, blockAlign)
        putU16(out, 34, bits)
        putAscii(out, 36, "data")
        putU32(out, 40, dataSize)
        // PCM is copied unchanged right after the header, so the output length is always SIZE +
        // pcm.size.
        System.arraycopy(pcm, 0, out, SIZE, pcm.size)
        return out
    }

    /**
     * 解析并强校验 RIFF/WAV。任一不合法抛 IllegalArgumentException（消息可直接拼进驳回原因）。
     *
     * 校验项：
     *   - 长度 >= 44
     *   - offset 0 == "RIFF"，offset 8 == "WAVE"
     *   - fmt 块紧贴其后（12 == "fmt "）、块长 16、audio_format == 1
     *   - offset 36 == "data"
     *   - riffSize == 36 + dataSize
     *   - blockAlign == ch*bits/8、byteRate == rate*block
     *   - 44 + dataSize 不超过总长 (totalSize)
     *
     * @param totalSize 文件总长；为负时取 bytes.size。
     */
    fun parse(bytes: ByteArray, totalSize: Long = -1L): WavInfo {
        // Checked first so that none of the fixed-offset reads below can run past the array.
        require(bytes.size >= SIZE) { "文件短于 $SIZE 字节，不是 WAV（实际 ${bytes.size} 字节）" }
        require(ascii(bytes, 0, 4) == "RIFF") { "offset 0 不是 RIFF（实际 ${ascii(bytes, 0, 4)}）" }
        require(ascii(bytes, 8, 4) == "WAVE") { "offset 8 不是 WAVE（实际 ${ascii(bytes, 8, 4)}）" }
        require(ascii(bytes, 12, 4) == "fmt ") { "offset 12 不是 fmt 块（实际 ${ascii(bytes, 12, 4)}）" }

        val fmtLen = u32(bytes, 16)
        require(fmtLen == 16L) { "fmt 块长度必须是 16（实际 $fmtLen）" }
        val audioFormat = u16(bytes, 20)
        require(audioFormat == PCM) { "audio_format 必须是 1=PCM（实际 $audioFormat）" }

        val channels = u16(bytes, 22)
        val rateHz = u32(bytes, 24).toInt()
        val byteRate = u32(bytes, 28)
        val blockAlign = u16(bytes, 32)
        val bits = u16(bytes, 34)

        require(ascii(bytes, 36, 4) == "data") { "offset 36 不是 data 块（实际 ${ascii(bytes, 36, 4)}）" }
        val dataSize = u32(bytes, 40)

        val riffSize = u32(bytes, 4)
        require(riffSize == dataSize + 36) {
            "RIFF size 与 data size 不一致（$riffSize != 36+$dataSize）"
        }
        // 头部几何自洽：
        require(blockAlign == channels * (bits / 8)) {
            "block_align=$blockAlign 与 channels*bits/8=${channels * (bits / 8)} 不一致"
        }
        // For example, 16000 Hz with blockAlign 2 must declare byteRate 32000.
        require(byteRate == rateHz.toLong() * blockAlign) {
            "byte_rate=$byteRate 与 rate*block_align=${rateHz.toLong() * blockAlign} 不一致"
        }
        // A caller may pass only the leading bytes of a file together with its real length, so the
        // bounds check uses the file size rather than the buffer size.
        val total = if (totalSize < 0L) bytes.size.toLong() else totalSize
        // data 不越界（防头比文件大的截断/越读）。
        require(total >= SIZE + dataSize) {
            "data 段声明 $dataSize 字节，实际只有 ${total - SIZE}"
        }

        return WavInfo(riffSize, audioFormat, channels, rateHz, byteRate, blockAlign, bits, dataSize)
    }

    /** 返回 (ok, reason)：reason 是首个不合法项，或 "ok"。会再按 expected* 比对声明。 */
    fun verify(
        bytes: ByteArray,
        totalSize: Long = -1L,
        expectedRateHz: Int? = null,
        expectedChannels: Int? = null,
    ): Pair<Boolean, String> {
        val info = try {
            parse(bytes, totalSize)
        } catch (e: IllegalArgumentException) {
            // The message is the require text from parse, so the reason names the exact field that
            // failed.
            return false to (e.message ?: "WAV 头非法")
        }
        // let is inline, so this return leaves verify itself; the rate is compared before the
        // channel count.
        expectedRateHz?.let { if (info.rateHz != it) return false to "采样率声明 $it，头部实为 ${info.rateHz}" }
        expectedChannels?.let { if (info.channels != it) return false to "声道声明 $it，头部实为 ${info.channels}" }
        return true to "ok"
    }

    /**
     * 原地修补已就位 WAV 文件的可重写字段（RIFF size + data size），使其自洽。
     * 返回是否真的改写了。
     */
    fun repair(f: File): Boolean {
        // Missing or too-short files return false without being opened.
        if (!f.exists() || f.length() < SIZE) return false
        return try {
            RandomAccessFile(f, "rw").use { raf ->
                val head = ByteArray(SIZE)
                raf.readFully(head)
                val total = raf.length()
                // The true data size comes from the file length, whatever the header claims.
                val dataSize = total - SIZE
                val riffField = u32(head, 4)
                val dataField = u32(head, 40)
                // Already consistent: return false without writing, so the file stays
                // byte-for-byte the same.
                if (riffField == 36 + dataSize && dataField == dataSize) return@use false
                raf.seek(4)
                // Same little-endian layout as putU32; e.g. 320036 is written as 24 E2 04 00.
                val riffBytes = ByteArray(4).also { b -> val v = 36 + dataSize; for (i in 0..3) b[i] = ((v shr 8 * i) and 0xFF).toByte() }
                raf.write(riffBytes)
                raf.seek(40)
                val dataBytes = ByteArray(4).also { b -> val v = dataSize; for (i in 0..3) b[i] = ((v shr 8 * i) and 0xFF).toByte() }
                raf.write(dataBytes)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    // ---- little-endian 工具 ----
    private fun putAscii(b: ByteArray, at: Int, s: String) { for (i in s.indices) b[at + i] = s[i].code.toByte() }
    private fun putU16(b: ByteArray, at: Int, v: Int) { b[at] = (v and 0xFF).toByte(); b[at + 1] = ((v ushr 8) and 0xFF).toByte() }
    private fun putU32(b: ByteArray, at: Int, v: Long) { for (i in 0..3) b[at + i] = ((v ushr (8 * i)) and 0xFF).toByte() }
    /**
     * Masking with 0xFF strips the sign extension of Kotlin's signed Byte before the bytes are
     * combined.
     */
    private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
    private fun u32(b: ByteArray, at: Int): Long {
        var r = 0L
        // The bytes 24 E2 04 00 are read back as 320036.
        for (i in 0..3) r = r or ((b[at + i].toLong() and 0xFF) shl (8 * i))
        return r
    }
    private fun ascii(b: ByteArray, at: Int, n: Int): String = String(b, at, n, Charsets.US_ASCII)
}
