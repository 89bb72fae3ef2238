/*
 * Converts recorded audio files into mono 16 kHz, 48 kbps MP3 files with the jump3r LAME encoder.
 * toMp3 chooses a decoder by file extension. A .ogg file goes through MediaCodec, a .wav file is
 * read from its data chunk, and a .raw file is first wrapped by RingAudio.rawToOgg into a
 * temporary .ogg. The resulting 16-bit PCM is then handed to encodeMp3. sweep applies toMp3 to
 * every matching file in a directory, oldest first, and a source file is deleted only after a
 * non-empty MP3 exists, so a failed conversion leaves it in place.
 */
package com.calvito.app.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log

import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.GetAudio
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.MPEGMode
import de.sciss.jump3r.mp3.Parse
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer

/**
 * 录音转 16kHz 单声道 48kbps MP3（Jump3r 编码）。
 *
 * - .raw：toMp3 内先经 RingAudio.rawToOgg 封装成临时 .ogg → 解码 → MP3。
 * - .ogg：MediaCodec 解码。
 * - .wav：直接读取 data 块 PCM。
 * - sweep：把目录里全部 .raw/.ogg/.wav 转 .mp3，成功后删原文件。
 */
object Mp3Kit {
    private const val TAG = "XCRING"
    const val OUT_RATE = 16000 // 输出采样率 16kHz（单声道）
    const val OUT_BITRATE = 48 // 输出比特率 kbps

    /** 单个 .raw/.ogg/.wav → .mp3（Jump3r 编码），返回 .mp3 文件或 null。 */
    fun toMp3(src: File): File? {
        // The check ignores case, and the same File is returned untouched, so callers get a
        // non-null result without any encoding.
        if (src.name.lowercase().endsWith(".mp3")) return src // 已是 MP3，无需转码
        val pcm: ShortArray? = try {
            when {
                src.name.lowercase().endsWith(".raw") -> {
                    // 裸 Vorbis → rawToOgg → 解码 → MP3
                    val tmp = File(src.parentFile, src.name + ".tmp.ogg")
                    try {
                        val ogg = RingAudio.rawToOgg(src, tmp)
                        // Only the temporary file is decoded; the value returned by rawToOgg is
                        // checked for null but not otherwise used.
                        if (ogg != null) decodeOggFile(tmp) else null
                    } finally { try { tmp.delete() } catch (_: Exception) {} }
                }
                src.name.lowercase().endsWith(".ogg") -> decodeOggFile(src)
                src.name.lowercase().endsWith(".wav") -> wavPcm(src)
                else -> null
            }
        } catch (e: Throwable) {
            Log.d(TAG, "toMp3 解码异常 ${src.name}", e)
            null
        }
        // A null PCM covers unknown extensions, decoder failures and exceptions alike, and in
        // every case the source file is kept.
        if (pcm == null) {
            Log.d(TAG, "toMp3 解码失败（PCM 空）: ${src.name}")
            return null
        }
        // Suffixes are stripped with case sensitivity, so rec.ogg becomes rec.mp3 but REC.OGG
        // becomes REC.OGG.mp3; an existing file with that name is overwritten by FileOutputStream.
        val outFile = File(src.parentFile, src.name.removeSuffix(".raw").removeSuffix(".ogg").removeSuffix(".wav") + ".mp3")
        // OUT_RATE is passed as the input rate, so encodeMp3 never resamples here. decodeOggFile
        // has already produced 16 kHz samples, and WAV samples are encoded at whatever rate they
        // were stored.
        return if (encodeMp3(pcm, OUT_RATE, outFile)) {
            // A failed delete is ignored, so the source can remain beside its MP3 and a later
            // sweep would convert it again.
            try { if (outFile.length() > 0) src.delete() } catch (_: Exception) {} // MP3 写出成功才删原文件
            outFile
        } else {
            Log.d(TAG, "toMp3 编码失败: ${src.name} · pcm=${pcm.size}"); null
        }
    }

    /** 扫描目录：按修改时间把所有 .raw/.ogg/.wav 转 .mp3（成功才删原），返回成功转换的个数。 */
    fun sweep(dir: File): Int {
        var done = 0
        // listFiles returns null when the path is not a readable directory, and that counts as
        // zero conversions.
        val files = dir.listFiles() ?: return 0
        // Oldest files are converted first. .mp3 and other names are skipped by the filter below,
        // and a failure on one file does not stop the loop.
        for (f in files.sortedBy { it.lastModified() }) {
            val n = f.name.lowercase()
            if (!n.endsWith(".raw") && !n.endsWith(".ogg") && !n.endsWith(".wav")) continue
            if (toMp3(f) != null) done++
        }
        return done
    }

    /** 16-bit PCM → MP3（Jump3r）：单声道 16kHz、48kbps；输出大于 200 字节才算成功。 */
    fun encodeMp3(pcm: ShortArray, inRate: Int, out: File): Boolean {
        return try {
            // For example, 48 kHz input is averaged down by a factor of 3 before encoding, while
            // 16 kHz input is used as it is.
            val pcm16 = if (inRate == OUT_RATE) pcm else resampleTo16k(pcm, inRate)
            val e = Encoder()
            // Each call builds its own Encoder and LAME state, so no encoder state is shared
            // between calls.
            val gf = e.lame.lame_init()
            gf.num_channels = 1
            gf.in_samplerate = OUT_RATE
            gf.out_samplerate = OUT_RATE
            gf.brate = OUT_BITRATE            // 比特率 kbps
            gf.mode = MPEGMode.MONO           // 单声道
            gf.quality = 7                    // 快编码
            // lame_init_params validates these settings; a negative result returns false before
            // the output file is opened.
            e.id3.id3tag_init(gf)
            gf.write_id3tag_automatic = false // 不自动写 ID3 标签
            gf.bWriteVbrTag = false           // 不写 VBR 标签帧
            if (e.lame.lame_init_params(gf) < 0) return false
            // One output buffer is reused for every encode and flush call, and each call's bytes
            // are written out before the next call overwrites it.
            val mp3buf = ByteArray(8192)
            FileOutputStream(out).use { fos ->
                val batch = 1600
                val intChunk = IntArray(batch)
                var i = 0
                while (i < pcm16.size) {
                    val n = minOf(batch, pcm16.size - i)
                    for (j in 0 until n) intChunk[j] = pcm16[i + j].toInt()
                    // 单声道：left = intChunk，right = null
                    val wrote = e.lame.lame_encode_buffer_int(gf, intChunk, null, n, mp3buf, 0, mp3buf.size)
                    if (wrote > 0) fos.write(mp3buf, 0, wrote)
                    // A negative return stops feeding, but the flush below still runs and the
                    // result is judged by file size.
                    if (wrote < 0) break
                    i += n
                }
                // Flushing emits the frames LAME still holds internally, so skipping it would drop
                // the end of the audio.
                val tail = e.lame.lame_encode_flush(gf, mp3buf, 0, mp3buf.size)
                if (tail > 0) fos.write(mp3buf, 0, tail)
            }
            e.lame.lame_close(gf)
            // Output of 200 bytes or less counts as failure but stays on disk; only an exception
            // deletes the file.
            out.length() > 200
        } catch (t: Throwable) { try { out.delete() } catch (_: Exception) {}; false }
    }

    // ── jump3r 编码器各模块装配 ──
    private class Encoder {
        val lame = Lame(); val gaud = GetAudio(); val ga = GainAnalysis(); val bs = BitStream()
        val p = Presets(); val qupvt = QuantizePVT(); val qu = Quantize(); val vbr = VBRTag()
        val ver = Version(); val id3 = ID3Tag(); val rv = Reservoir(); val tak = Takehiro()
        val parse = Parse(); val mpg = MPGLib(); val intf = Interface(); val common = Common()
        init {
            lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg)
            bs.setModules(ga, mpg, ver, vbr)
            id3.setModules(bs, ver)
            p.setModules(lame)
            qu.setModules(bs, rv, qupvt, tak)
            // QuantizePVT receives lame.enc.psy, which exists only because lame is constructed
            // first among the properties above.
            qupvt.setModules(tak, rv, lame.enc.psy)
            rv.setModules(bs); tak.setModules(qupvt); vbr.setModules(lame, bs, ver)
            gaud.setModules(parse, mpg); parse.setModules(ver, id3, p)
            mpg.setModules(intf, common); intf.setModules(vbr, common)
        }
    }

    /** .ogg → 16-bit PCM（MediaCodec 解码），按 48kHz 输出降采样到 16kHz。 */
    private fun decodeOggFile(f: File): ShortArray? {
        val ext = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ext.setDataSource(f.absolutePath)
            // The first track whose MIME type starts with audio/ is decoded, and any other tracks
            // are ignored.
            var idx = -1; var fmt: MediaFormat? = null
            for (i in 0 until ext.trackCount) {
                val mf = ext.getTrackFormat(i)
                if (mf.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { idx = i; fmt = mf; break }
            }
            if (idx < 0 || fmt == null) {
                Log.d(TAG, "decodeOggFile 没找到音频轨: ${f.name}")
                try { ext.release() } catch (_: Exception) {}
                return null
            }
            ext.selectTrack(idx)
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            val c = codec!!
            c.configure(fmt, null, null, 0)
            c.start()
            val bufInfo = MediaCodec.BufferInfo()
            val out = ByteArrayOutputStream()
            var inputDone = false
            var stuck = 0
            var gotEos = false
            while (true) {
                if (!inputDone) {
                    // MediaCodec timeouts are in microseconds, so each dequeue waits up to 10 ms.
                    val ii = c.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = c.getInputBuffer(ii)
                        val size = if (buf != null) ext.readSampleData(buf, 0) else -1
                        // When the extractor has no more samples, one empty buffer flagged
                        // END_OF_STREAM is queued, and the decoder marks its last output buffer
                        // with the same flag.
                        if (size < 0) { c.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { c.queueInputBuffer(ii, 0, size, ext.sampleTime, 0); ext.advance() }
                    }
                }
                val oi = c.dequeueOutputBuffer(bufInfo, 10_000)
                if (oi >= 0) {
                    val ob = c.getOutputBuffer(oi)
                    // Bytes are copied from bufInfo.offset for bufInfo.size bytes. The buffer is
                    // then released so the codec can reuse it.
                    if (ob != null && bufInfo.size > 0) { val chunk = ByteArray(bufInfo.size); (ob as Buffer).position(bufInfo.offset); ob.get(chunk); out.write(chunk) }
                    c.releaseOutputBuffer(oi, false)
                    if (bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { gotEos = true; break }
                }
                // Only consecutive empty polls after input has ended are counted, and any other
                // output result resets the counter. At up to 10 ms per poll, the 501st miss ends
                // the loop without EOS after roughly five seconds.
                if (inputDone && oi == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    stuck++; if (stuck > 500) { Log.d(TAG, "decodeOggFile 解码器无响应: ${f.name}"); break }
                } else stuck = 0
            }
            // This is the release on the normal path; the catch block repeats these calls for
            // failures that happen earlier.
            try { c.stop() } catch (_: Exception) {}
            try { c.release() } catch (_: Exception) {}
            try { ext.release() } catch (_: Exception) {}
            if (!gotEos) return null // 解码器无响应、未到 EOS：不返回不完整的 PCM
            val data = out.toByteArray()
            // Decoded output of fewer than 3200 bytes is rejected.
            if (data.size < 3200) { Log.d(TAG, "decodeOggFile 输出太少: ${data.size}B: ${f.name}"); return null }
            val n = data.size / 2
            // Bytes are combined as little-endian 16-bit samples, and a trailing odd byte is
            // ignored.
            val pcm = ShortArray(n) { (((data[it*2].toInt()and 0xff) or ((data[it*2+1].toInt()and 0xff) shl 8))).toShort() }
            // The input rate is fixed at 48000 rather than read from the track format, so samples
            // are averaged in groups of three.
            return resampleTo16k(pcm, 48000) // 按 48kHz 解码输出降采样到 16kHz
        } catch (t: Throwable) {
            Log.d(TAG, "decodeOggFile 异常: ${f.name}", t)
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { ext.release() } catch (_: Exception) {}
            return null
        }
    }

    /** 解析 OGG 页：返回各页数据，去掉前两页（头包），只留长度 ≥2 的。 */
    fun oggPackets(f: File): List<ByteArray> {
        // Each entry is the whole payload of one Ogg page, summed from its lacing values, not a
        // single packet. For example, segments of 255, 255 and 10 bytes give one 520-byte entry
        // that starts 30 bytes after the page start.
        val d = f.readBytes()
        val pkts = mutableListOf<ByteArray>()
        var pos = 0
        while (pos + 27 <= d.size) {
            // Parsing stops at the first position without the OggS capture pattern, so trailing
            // bytes end the list instead of throwing.
            if (!(d[pos] == 'O'.code.toByte() && d[pos + 1] == 'g'.code.toByte() && d[pos + 2] == 'g'.code.toByte() && d[pos + 3] == 'S'.code.toByte())) break
            val nseg = d[pos + 26].toInt() and 0xff
            var payload = 0
            for (i in 0 until nseg) payload += d[pos + 27 + i].toInt() and 0xff
            val dataStart = pos + 27 + nseg
            pos = dataStart + payload
            // A truncated final page is dropped.
            if (pos > d.size) break
            if (nseg > 0) pkts.add(d.copyOfRange(dataStart, pos))
        }
        // Pages with zero segments add nothing, so drop(2) removes the first two payloads that
        // were actually added. Entries shorter than 2 bytes are then discarded.
        return pkts.drop(2).filter { it.size >= 2 } // 跳过前两页头包
    }

    /**
     * Walks RIFF chunks starting after the 12-byte header and returns the first data chunk as
     * little-endian 16-bit samples. The fmt chunk is skipped, so channel count, bit depth and rate
     * are never checked. Files under 46 bytes, or files without a data chunk, give null.
     */
    private fun wavPcm(f: File): ShortArray? {
        val d = f.readBytes()
        if (d.size < 46) return null
        var pos = 12
        while (pos + 8 <= d.size) {
            val id = String(d, pos, 4, Charsets.US_ASCII)
            val size = (d[pos+4].toInt()and 0xff) or ((d[pos+5].toInt()and 0xff) shl 8) or ((d[pos+6].toInt()and 0xff) shl 16) or ((d[pos+7].toInt()and 0xff) shl 24)
            val dataStart = pos + 8
            if (id == "data") {
                // A size of zero, or one that reads as negative, means reading to the end of the
                // file. A size past the end is clamped to the file length.
                val dataEnd = if (size > 0) minOf(d.size, dataStart + size) else d.size
                val n = (dataEnd - dataStart) / 2
                if (n <= 0) return null
                return ShortArray(n) { val i = dataStart + it*2; (((d[i].toInt()and 0xff) or ((d[i+1].toInt()and 0xff) shl 8))).toShort() }
            }
            // Chunks are padded to an even length; for example, a 13-byte chunk at 12 puts the
            // next chunk at 12 + 8 + 13 + 1 = 34.
            pos = dataStart + size + (size and 1)
        }
        return null
    }

    /** 重采样到 16k。整数倍降采样取平均；非整倍线性插值。 */
    fun resampleTo16k(pcm: ShortArray, inRate: Int): ShortArray {
        if (inRate == OUT_RATE) return pcm
        // Integer ratios average groups of samples. With 48000 the ratio is 3, so [3, 6, 9, 1, 1,
        // 1, 7] becomes [6, 1] and the leftover 7 is dropped.
        if (inRate % OUT_RATE == 0) {
            val ratio = inRate / OUT_RATE
            val n = pcm.size / ratio
            val out = ShortArray(n)
            for (i in 0 until n) {
                var s = 0
                // The Int sum holds the samples without wrapping for ratios below 65536, and the
                // division truncates toward zero.
                for (k in 0 until ratio) s += pcm[i * ratio + k]
                out[i] = (s / ratio).toShort()
            }
            return out
        }
        // Other rates interpolate linearly. With 44100 the ratio is 2.75625, so 1000 samples
        // become 362, and out[1] mixes pcm[2] and pcm[3] with weights 0.24375 and 0.75625; rates
        // below 16000 are upsampled the same way.
        val ratio = inRate.toDouble() / OUT_RATE
        val n = (pcm.size / ratio).toInt()
        val out = ShortArray(n)
        // s1 is clamped to the last index so the final output never reads past the array, and
        // toInt truncates the weighted value toward zero.
        for (i in 0 until n) { val src = i * ratio; val s0 = src.toInt(); val s1 = minOf(pcm.size-1, s0+1); val frac = src-s0; out[i] = ((pcm[s0]*(1-frac)) + (pcm[s1]*frac)).toInt().toShort() }
        return out
    }
}
