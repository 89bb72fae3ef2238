/*
 * Runs one microphone capture loop on a background thread and turns each read into a level, a
 * voice decision, an optional voiceprint match and a command from the rules state machine. `init`
 * must come first, since it supplies the context used for permissions, files and template loading.
 * `start` opens the recorder and spawns the worker; `stop` ends the loop and frees it. Enrollment
 * opens its own recorder, pauses the main loop if it is running, and stores the new template in
 * memory and in app file storage. Results are published through volatile fields and the
 * `onTick`/`onCommand` callbacks.
 */
package com.calvito.app.walk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 单例：自己管一路麦克风 → VAD → 声纹匹配 → 状态机。
 *
 * 外面想了解状态就读 [snap]、订阅 [onCommand] / [onTick]，或读 [note] 拿到给用户的提示。
 */
object WalkMonitor {

    const val RATE = 16000
    /**
     * 2048 samples at 16000 Hz is 128 ms. `feature` cuts a full read into five 400-sample frames,
     * leaving the last 48 samples unused.
     */
    private const val FRAME = 2048 // ~128 ms, 够做 25ms 帧切分 + 8 频带能量

    private var record: AudioRecord? = null
    @Volatile private var runningFlag = false
    val running: Boolean get() = runningFlag
    private var worker: Thread? = null

    /**
     * While this is null, no frame is ever marked as the user's voice.
     */
    @Volatile private var template: DoubleArray? = null
    @Volatile var lastVoice = false
        private set
    @Volatile var lastUser = false
        private set
    @Volatile var level = 0          // 0-100 用来渲染电平条
        private set
    @Volatile var lastCmd: WalkCmd = WalkCmd.NONE
        private set

    private val vad = Vad()
    private val rules = WalkRules()

    /** 产生 START / STOP 命令时回调。*/
    @Volatile var onCommand: (WalkCmd) -> Unit = {}
    /** 每读到一帧回调一次当前状态快照。*/
    @Volatile var onTick: (WalkSnap) -> Unit = {}
    /** 当前状态提示文字（UI 直接显示）。*/
    @Volatile var note: String = ""

    val hasVoiceprint: Boolean get() = template != null
    private var ctx: Context? = null

    /**
     * Only the first call takes effect, and later contexts are ignored. The context is set before
     * `loadTemplate` runs because `templateFile` depends on it.
     */
    fun init(context: Context) {
        if (ctx == null) {
            ctx = context.applicationContext
            // 读存下来的声纹模板
            template = loadTemplate()
        }
    }

    /** 尝试开始监听。返回 false 表示未初始化、缺权限或麦克风打不开。*/
    fun start(): Boolean {
        // A repeated `start` returns true without opening a second recorder.
        if (runningFlag) return true
        val c = ctx ?: return false
        if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            note = "没有麦克风权限（RECORD_AUDIO）"; return false
        }
        val bufSize = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // AudioRecord 可能被其它 app 占用或被系统禁麦，抛异常要接住 → 转一句话提示
        val ar = try {
            // The buffer is at least twice the platform minimum and at least four reads, which is
            // 8192 samples.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                max(bufSize * 2, FRAME * 4))
        } catch (e: Throwable) {
            note = "麦克风打不开：${e.message}"; return false
        }
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            note = "麦克风被其它应用占用（AudioRecord 初始化失败）"
            try { ar.release() } catch (_: Exception) {}; return false
        }
        // `vad.reset` clears only the voice flag, so the noise floor learned in earlier sessions
        // carries over.
        record = ar; vad.reset(); runningFlag = true; note = ""

        ar.startRecording()
        worker = Thread({
            val buf = ShortArray(FRAME)
            while (runningFlag) {
                // A thrown read is mapped to -1, so it takes the same shutdown path as an error
                // code.
                val n = try { ar.read(buf, 0, FRAME) } catch (_: Exception) { -1 }
                if (n <= 0) {
                    // 读到 0 就继续；出错（负值或异常）才退出，并放掉麦克风，下次 start 重新打开
                    if (n == 0) continue
                    // The worker releases the recorder itself and clears the flags, so a later
                    // `stop` finds `record` null and only joins.
                    record = null; runningFlag = false
                    try { ar.stop() } catch (_: Exception) {}
                    try { ar.release() } catch (_: Exception) {}
                    break
                }
                // 算帧 RMS → 电平条；静音帧超低直接跳过 VAD/声纹
                var sum = 0.0
                for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
                val rms = sqrt(sum / n)
                // Dividing by 327.68 maps full scale (32768) to 100. For example, an RMS of 3276.8
                // gives level 10.
                level = (rms / 327.68).toInt().coerceIn(0, 100)
                // Near-silent frames skip the VAD and `rules.onFrame`; only a snapshot is
                // published for them.
                if (rms < 1.0) { lastVoice = false; lastUser = false
                                 onTick(rules.snap()); continue }

                val voiced = vad.decide(rms)
                var user = false
                if (voiced) {
                    val tmpl = template
                    if (tmpl != null) {
                        // 只用这次读到的有效样本算 feature —— buffer 尾部可能是前几轮的旧数据
                        val copy = buf.copyOf(n)
                        val feat = SpeakerModel.feature(copy, RATE)
                        val sim = SpeakerModel.cosine(feat, tmpl)
                        // A frame counts as the user only when it is voiced, a template exists and
                        // the similarity reaches `WALK_VOICEPRINT_MATCH`.
                        user = sim >= WALK_VOICEPRINT_MATCH
                    }
                }
                lastVoice = voiced; lastUser = user
                // Wall-clock milliseconds are passed, so the rules see frames roughly 128 ms
                // apart.
                val cmd = rules.onFrame(System.currentTimeMillis(), voiced, user)
                if (cmd != WalkCmd.NONE) {
                    lastCmd = cmd
                    onCommand(cmd)
                }
                onTick(rules.snap())
            }
        }, "walk-monitor").apply { start() }
        return true
    }

    /** 停麦 + 回收资源 + 清状态。*/
    fun stop() {
        runningFlag = false
        // The worker exits only after its current blocking read returns, so the wait is capped at
        // 1.2 s.
        try { worker?.join(1200) } catch (_: InterruptedException) {}
        worker = null
        val ar = record
        if (ar != null) { try { ar.stop() } catch (_: Exception) {}
            try { ar.release() } catch (_: Exception) {} }
        record = null
        // `lastCmd` and the rules state are left as they were.
        level = 0; lastVoice = false; lastUser = false
    }

    /** 手动强制启动，不经声纹。*/
    fun manualStart() { rules.manualStart(); onCommand(WalkCmd.START) }
    /** 手动强制结束。 */
    fun manualStop() { rules.manualStop(); onCommand(WalkCmd.STOP) }

    /** 交给状态机施加 [ms] 毫秒的惩罚。*/
    fun penalize(ms: Long) { rules.penalize(ms) }
    fun snap(): WalkSnap = rules.snap()

    // ========= 声纹录入 ========= //

    /**
     * 录声纹：用户用正常音量读 [seconds] 秒，
     * 收集有声的帧算 feature 存盘，后续 [start] 比对。
     */
    fun enroll(seconds: Int = 3, onDone: (ok: Boolean, msg: String) -> Unit) {
        // All of enrollment, including every `onDone` call, runs on this new thread.
        Thread {
            val c = ctx ?: run { onDone(false, "还没初始化"); return@Thread }
            if (c.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                onDone(false, "没有麦克风权限"); return@Thread }

            val bufSize = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val ar = try {
                AudioRecord(MediaRecorder.AudioSource.MIC,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    max(bufSize * 2, FRAME * 4))
            } catch (e: Throwable) {
                onDone(false, "麦克风打不开：${e.message}"); return@Thread }
            if (ar.state != AudioRecord.STATE_INITIALIZED) {
                try { ar.release() } catch (_: Exception) {}
                onDone(false, "麦克风被占用"); return@Thread }

            // 主监听在跑就先停掉，录完再恢复
            val wasRunning = running
            // The enrollment recorder is created before the main monitor stops, but it records
            // only after that stop.
            if (wasRunning) stop()

            ar.startRecording()
            // 最多收 [seconds] 秒有声样本，超时（多给 2s）就停
            val need = RATE * seconds
            // For the default 3 seconds, `need` is 48000 samples.
            val cap = ArrayList<Short>(need)
            val buf = ShortArray(FRAME)
            var frames = 0
            // The deadline allows two seconds beyond the target, so 5 s in total for the default.
            val deadline = System.currentTimeMillis() + seconds * 1000L + 2000
            // The loop ends on the deadline or once enough voiced samples exist. `cap` can
            // overshoot `need` by up to one read.
            while (System.currentTimeMillis() < deadline && cap.size < need) {
                val n = ar.read(buf, 0, FRAME)
                if (n > 0) {
                    var s = 0.0
                    for (i in 0 until n) s += buf[i].toDouble() * buf[i]
                    val r = sqrt(s / n)
                    // This fixed 800 RMS gate is independent of the adaptive `Vad` thresholds.
                    if (r >= 800) {        // 只收有声的帧
                        for (i in 0 until n) cap.add(buf[i])
                        frames++
                    }
                }
            }
            try { ar.stop() } catch (_: Exception) {}
            try { ar.release() } catch (_: Exception) {}

            // 8000 samples is 0.5 s at 16 kHz. Every failure path restarts the main monitor if it
            // was running before reporting.
            if (cap.size < 8000 || frames < 4) {   // 至少 0.5s 有声样本且至少 4 帧有声
                if (wasRunning) start()
                onDone(false, "没听到说话声，请靠近手机正常音量读一段话")
                return@Thread
            }

            val arr = ShortArray(cap.size) { cap[it] }
            // The concatenated voiced reads are treated as one clip, so the template is averaged
            // over every 25 ms frame in them.
            val feat = SpeakerModel.feature(arr, RATE)
            // 简单校验：feature 向量不能全 0
            var energy = 0.0
            for (v in feat) energy += v * v
            // After mean removal, a flat band profile also gives zero energy and is rejected here.
            if (energy <= 1e-10) {
                if (wasRunning) start()
                onDone(false, "录入信号太弱，重试一次")
                return@Thread
            }
            // 存盘
            template = feat
            // The in-memory template is already active, so a failed write still leaves matching
            // working until the process ends.
            val saved = saveTemplate(feat)
            if (wasRunning) start()   // 恢复主监听
            // Integer division reports whole seconds. For example, 50000 samples gives 3 s.
            onDone(saved, if (saved) "声纹已录入（${cap.size / RATE}s 有效语音）"
                          else "声纹已在本机生效，但落盘失败（本次会话内有效）")
        }.start()
    }

    /** 清掉声纹（内存和文件）。*/
    fun clearVoiceprint() {
        // Clearing the field first means the running loop stops matching from its next frame.
        template = null
        try { templateFile()?.delete() } catch (_: Exception) {}
        note = "声纹已清除"
    }

    // ========= 模板落盘 ========= //

    private fun templateFile(): java.io.File? =
        ctx?.let { java.io.File(it.filesDir, "walk_voiceprint.bin") }

    /**
     * The file layout is an int count followed by that many doubles. Any I/O failure returns
     * false.
     */
    private fun saveTemplate(f: DoubleArray): Boolean {
        return try {
            val file = templateFile() ?: return false
            java.io.DataOutputStream(file.outputStream().buffered()).use { out ->
                out.writeInt(f.size); for (v in f) out.writeDouble(v) }
            true
        } catch (_: Exception) { false }
    }

    /**
     * Reads the layout written by `saveTemplate`. A missing context, a missing file or any read
     * error yields null.
     */
    private fun loadTemplate(): DoubleArray? {
        return try {
            val file = templateFile() ?: return null
            if (!file.exists()) return null
            java.io.DataInputStream(file.inputStream().buffered()).use { inp ->
                val n = inp.readInt(); DoubleArray(n) { inp.readDouble() } }
        } catch (_: Exception) { null }
    }
}
