/*
 * Records 16 kHz mono 16-bit microphone audio into a WAV file on a background thread, and lets
 * callers read the growing PCM while recording is still running. start opens AudioRecord, enables
 * echo cancellation when available, writes a 44-byte placeholder header and then launches a
 * worker. The worker converts each read to little-endian bytes, appends them, and updates pcmBytes
 * and level. stop clears running, waits for the worker, releases the recorder and the effect,
 * patches the header sizes and discards very short takes. pcmSlice and writeSliceWav turn a byte
 * range of the data section into a standalone WAV in the cache.
 */
package com.calvito.app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * 手机麦克风录音（AudioRecord，而非 MediaRecorder）：采 16k/16bit/单声道 PCM，
 * 先写 44 字节占位 WAV 头，再分块把 short[] 转小端字节写入 data 段；
 * 停录时回填 RIFF 头与 data 大小。
 *
 * 存盘文件名 `rec_yyyyMMdd_HHmmss.wav`。
 * 实时读取：[pcmSlice] 按"已写 PCM 字节"区间直接从磁盘切出 PCM。
 */
class PhoneRecorder(private val ctx: Context) {
    companion object {
        const val RATE = 16000
        const val CHANNELS = 1
        const val BITS = 16
        private const val HEADER = 44
        /**
         * 16000 * 1 * 16 / 8 = 32000 bytes per second, used for every byte-to-second conversion
         * here.
         */
        private const val BYTES_PER_SEC = RATE * CHANNELS * BITS / 8  // 32000
        const val KBPS = "256k"
    }

    var file: File? = null
        private set
    var startedAt: Long = 0L
        private set
    @Volatile
    private var running = false
    private var worker: Thread? = null
    private var record: AudioRecord? = null

    /** 软件回声消除器（设备支持时启用，stop 时释放）。 */
    private var echoCancel: AcousticEchoCanceler? = null

    /** 0..100，last buffer 的峰值占满量程比例（UI 电平表）。 */
    @Volatile
    var level: Int = 0
        private set

    /** 已写入 data 段的 PCM 字节数（录音中累计）。工作线程每次落盘后更新。 */
    @Volatile
    private var pcmBytes: Long = 0L
    val pcmWritten: Long get() = pcmBytes

    val isRecording: Boolean get() = running
    /**
     * Truncates to whole seconds, so 48000 written bytes reports 1.
     */
    val seconds: Int get() = (pcmBytes / BYTES_PER_SEC).toInt()

    /**
     * 按"已写出 PCM 字节"区间 [from, to) 直接从磁盘文件读出 PCM（跳过 WAV 头）。
     * 读不满时返回实际读到的部分；无文件、空区间或出错时返回空数组。
     */
    fun pcmSlice(from: Long, to: Long): ByteArray {
        val f = file ?: return ByteArray(0)
        val want = (to - from).coerceAtLeast(0L)
        if (want <= 0L || !f.exists()) return ByteArray(0)
        val n = want.toInt()
        var data = ByteArray(n)
        return try {
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(HEADER + from)
                var off = 0
                while (off < n) {
                    val r = raf.read(data, off, n - off)
                    if (r <= 0) break
                    off += r
                }
                // If the worker has not written that far yet, the read ends early and only the
                // bytes obtained are returned.
                if (off != n) data = data.copyOf(off)
            }
            data
        } catch (e: Exception) { ByteArray(0) }
    }

    /** 把 pcmSlice 的结果封 WAV 写缓存；空返回 null。 */
    fun writeSliceWav(pcm: ByteArray, name: String): File? {
        if (pcm.isEmpty()) return null
        return try {
            val d = File(ctx.cacheDir, "rt").apply { mkdirs() }
            val out = File(d, name)
            out.writeBytes(WavHeader.build(pcm, RATE, CHANNELS, BITS))
            out
        } catch (e: Exception) { null }
    }

    fun secondsOfPcm(bytes: Long): Double = bytes.toDouble() / BYTES_PER_SEC

    fun hasPermission(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun outputDir(): File {
        val root = ctx.getExternalFilesDir("audio") ?: File(ctx.filesDir, "audio")
        if (!root.exists()) root.mkdirs()
        return root
    }

    fun start(): File {
        check(!running) { "已经在录音" }
        check(hasPermission()) { "没有麦克风权限（RECORD_AUDIO）" }
        val dir = outputDir()
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        val out = File(dir, "rec_$ts.wav")

        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is at least twice the platform minimum and at least 16000 bytes. The worker
        // also reads up to this many bytes per call, because shorts holds bufBytes/2 samples.
        val bufBytes = maxOf(minBuf * 2, BYTES_PER_SEC / 2)  // 至少 0.5s 缓冲
        val ar = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes,
        )
        // An uninitialized recorder must still be released before throwing, or the microphone
        // stays held.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            throw IllegalStateException("麦克风打不开（AudioRecord 初始化失败，可能被其它应用占用）")
        }
        // 设备支持时开启软件回声消除
        echoCancel = try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(ar.audioSessionId)?.apply { enabled = true }
            } else null
        } catch (e: Throwable) { null }
        // 先落 44 字节占位头；写不了就先放掉麦克风与回声消除器再抛出
        try {
            // setLength(0) truncates any existing file with the same timestamped name before the
            // empty-data header is written.
            RandomAccessFile(out, "rw").use { raf ->
                raf.setLength(0)
                raf.write(WavHeader.build(ByteArray(0), RATE, CHANNELS, BITS))
            }
        } catch (e: Exception) {
            try { echoCancel?.release() } catch (_: Exception) {}
            echoCancel = null
            ar.release()
            throw e
        }
        // State is set before startRecording and before the thread starts, so the worker's loop
        // sees running as true on its first check.
        file = out
        startedAt = System.currentTimeMillis()
        pcmBytes = 0L
        level = 0
        running = true
        record = ar
        ar.startRecording()

        worker = Thread({
            val raf = RandomAccessFile(out, "rw")
            raf.seek(HEADER.toLong())
            val shorts = ShortArray(bufBytes / 2)
            try {
                while (running) {
                    val n = ar.read(shorts, 0, shorts.size)
                    // A zero count means no samples yet and the loop retries; a negative count is
                    // an error code and ends the loop.
                    if (n <= 0) { if (n < 0) break; continue }
                    val outBytes = ByteArray(n * 2)
                    var peak = 0
                    for (i in 0 until n) {
                        val s = shorts[i].toInt()
                        if (abs(s) > peak) peak = abs(s)
                        // Low byte first, as WAV requires: the sample 0x1234 is written as 0x34,
                        // 0x12.
                        outBytes[i * 2] = (s and 0xFF).toByte()
                        outBytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                    }
                    raf.write(outBytes)
                    pcmBytes += outBytes.size
                    // A peak of 32767 gives 99, and a peak of -32768 has abs 32768, which gives
                    // 100.
                    level = (peak * 100 / 32768).coerceIn(0, 100)
                }
            } finally {
                try { raf.close() } catch (_: Exception) {}
                // Running this in finally patches the header even when a read or write throws.
                fixHeader(out)  // 回填 WAV 头中的长度字段
            }
        }, "phone-recorder").also { it.start() }
        return out
    }

    fun stop(): File? {
        // Returns early when nothing is recording, so repeated calls are harmless.
        if (!running && record == null) return file
        running = false
        // Waits at most 1.5 s; the recorder is released afterwards even if the worker is still
        // running.
        try { worker?.join(1500) } catch (_: InterruptedException) {}
        worker = null
        record?.let {
            try { it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        record = null
        try { echoCancel?.enabled = false; echoCancel?.release() } catch (_: Exception) {}
        echoCancel = null
        level = 0
        val f = file
        if (f != null && f.exists()) {
            // Patched again after the join so the header matches the final file length.
            fixHeader(f)
            // 不超过约 0.5s 的录音视作误触，删掉
            if (f.length() <= HEADER + BYTES_PER_SEC / 2) {
                f.delete()
                file = null
                return null
            }
        }
        return file
    }

    /**
     * The file reference is captured before stop, because stop may already delete a short take and
     * clear file.
     */
    fun cancel() {
        val f = file
        stop()
        f?.delete()
        file = null
    }

    private fun fixHeader(f: File) {
        if (!f.exists() || f.length() < HEADER) return
        try {
            RandomAccessFile(f, "rw").use { raf ->
                val dataLen = (raf.length() - HEADER).toInt()
                raf.seek(4); raf.write(le32(dataLen + 36))
                raf.seek(40); raf.write(le32(dataLen))
            }
        } catch (_: Exception) {}
    }

    /**
     * Clamped at zero so a file shorter than the header reports 0 seconds.
     */
    fun fileSeconds(f: File): Int =
        ((f.length() - HEADER) / BYTES_PER_SEC).toInt().coerceAtLeast(0)

    /**
     * Encodes v as four little-endian bytes for the header size fields.
     */
    private fun le32(v: Int) = byteArrayOf(
        (v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte(),
        ((v shr 16) and 0xFF).toByte(), ((v shr 24) and 0xFF).toByte(),
    )
}
