/*
 * Tests the audio helpers with plain inputs: WAV header build, parse, verify and repair; ASR
 * routing and sentence splitting; recording mode judging; packet auditing; and the ASR task and
 * audio file state machines. Each helper is called directly with fixed values, without any device
 * or network. The TemporaryFolder rule gives each test its own files for the repair cases.
 */
package com.calvito.app.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AudioCallsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun wavHeaderBuildParseVerifyRepair() {
        val pcm = ByteArray(32_000) { it.toByte() }
        val wav = WavHeader.build(pcm, 16_000, 1)
        assertEquals(44 + 32_000, wav.size)
        // The data is 32_000 bytes, making a 32_044-byte file. 32_036 is that length minus the
        // 8-byte RIFF preamble. 32_000 also matches the byte rate, which is 16_000 Hz × 1 channel
        // × 2 bytes.
        assertEquals(WavInfo(32_036, 1, 1, 16_000, 32_000, 2, 16, 32_000), WavHeader.parse(wav))
        assertEquals(true to "ok", WavHeader.verify(wav, expectedRateHz = 16_000, expectedChannels = 1))
        // A recording cut off before its header was patched: the placeholder header still says 0 bytes.
        val f = tmp.newFile("cut.wav").apply { writeBytes(WavHeader.build(ByteArray(0), 16_000, 1) + pcm) }
        // Repair rewrites the size to match the bytes actually present. The second repair finds
        // nothing to change and returns false.
        assertTrue(WavHeader.repair(f))
        assertEquals(32_000L, WavHeader.parse(f.readBytes()).dataSize)
        assertFalse(WavHeader.repair(f))
    }

    @Test fun wavHeaderRejectsWhatIsNotItsOwnLayout() {
        val wav = WavHeader.build(ByteArray(640), 16_000, 1)
        // Each failed check returns false with a reason that states both the declared value and
        // the value actually found.
        assertEquals(false to "采样率声明 8000，头部实为 16000", WavHeader.verify(wav, expectedRateHz = 8_000))
        assertEquals(false to "声道声明 2，头部实为 1", WavHeader.verify(wav, expectedChannels = 2))
        // Cutting the file to 144 bytes leaves 100 data bytes behind the 44-byte header against
        // 640 declared. A 43-byte file cannot even hold the header.
        assertEquals(false to "data 段声明 640 字节，实际只有 100", WavHeader.verify(wav.copyOf(144)))
        assertFalse(WavHeader.verify(wav.copyOf(43)).first)
        // Offset 8 is where the standard WAV header carries its WAVE tag, so overwriting it must
        // fail verification.
        assertFalse(WavHeader.verify(wav.copyOf().also { it[8] = 'X'.code.toByte() }).first)
        assertFalse(WavHeader.repair(tmp.newFile("short.wav").apply { writeBytes(ByteArray(10)) }))
    }

    @Test fun asrRoutingAndSentenceSplit() {
        // MEETING turns a LOCAL choice into CLOUD, LISTEN keeps LOCAL, and a third argument of
        // LOCAL wins over a meeting's CLOUD.
        assertEquals(AsrMode.CLOUD to true, AsrRouting.effectiveMode(RecordMode.MEETING, AsrMode.LOCAL))
        assertEquals(AsrMode.LOCAL to false, AsrRouting.effectiveMode(RecordMode.LISTEN, AsrMode.LOCAL))
        assertEquals(AsrMode.LOCAL to true, AsrRouting.effectiveMode(RecordMode.MEETING, AsrMode.CLOUD, AsrMode.LOCAL))
        assertFalse(AsrRouting.uploadsAudio(AsrMode.LOCAL))
        assertTrue(AsrRouting.uploadsAudio(AsrMode.CLOUD))
        val t = AsrRouting.transcriptFromLocal("你好。明天见！", 10, "vp1")
        assertEquals("你好。明天见！", t.text)
        // The sentence marks are dropped, and the 10 seconds are shared by length: 你好 has 2 of the
        // 5 characters, so 2/5 × 10_000 = 4_000 ms.
        assertEquals(listOf(AudioSegment(0, 4_000, "你好", "vp1", 1), AudioSegment(4_000, 10_000, "明天见", "vp1", 2)), t.segments)
        assertEquals(emptyList<AudioSegment>(), splitSentences("  ", 5))
        // Zero seconds still spans one second; text with no stop is one sentence.
        assertEquals(listOf(AudioSegment(0, 1_000, "嗯", null, 1)), splitSentences("嗯", 0))
    }

    @Test fun recordModeJudge() {
        val judge = RecordModeJudge()
        val started = 10_000L
        // Recording starts at 10_000. A start entry 2_000 ms earlier counts in any letter case,
        // one 1 ms earlier (7_999) does not, and stop entries never count.
        assertEquals(ModeDecision(RecordMode.MEETING, "TIMELINE_HIT"), judge.judge(started, listOf(TimelineEntry("start_record", 8_000))))
        assertEquals(ModeDecision(RecordMode.LISTEN, "TIMELINE_MISS"), judge.judge(started, listOf(TimelineEntry("START_RECORD", 7_999))))
        assertEquals(ModeDecision(RecordMode.LISTEN, "TIMELINE_MISS"), judge.judge(started, listOf(TimelineEntry("STOP_RECORD", 9_000))))
        // With no timeline the hint decides. An UNKNOWN hint gives NO_EVIDENCE.
        assertEquals(ModeDecision(RecordMode.MEETING, "HINT"), judge.judge(started, emptyList(), RecordMode.MEETING))
        assertEquals(ModeDecision(RecordMode.UNKNOWN, "NO_EVIDENCE"), judge.judge(started, emptyList(), RecordMode.UNKNOWN))
    }

    @Test fun packetCheck() {
        fun chunk(seq: Int, bytes: Int = 640) = PcmChunk(seq, bytes, 0L)
        // Chunks out of order are accepted, and the total is 3 × 640 = 1_920 bytes.
        assertEquals(PacketAudit(true, emptyList(), emptyList(), 1_920, "ok"),
            PacketCheck.audit(listOf(chunk(2), chunk(1), chunk(3)), 16_000, 1))
        val gap = PacketCheck.audit(listOf(chunk(1), chunk(4)), 16_000, 1)
        assertEquals(listOf(2, 3), gap.missingSeq)
        assertEquals("序号不连续，缺包：[2, 3]", gap.reason)
        val bad = PacketCheck.audit(listOf(chunk(1), chunk(2, 600), chunk(4)), 16_000, 1)
        // The reason names only the length fault, even though seq 3 is also missing.
        assertEquals("包长不等于期望 640 字节的包：[2]", bad.reason)
        assertFalse(bad.ok)
        assertEquals("没有采到任何音频包", PacketCheck.audit(emptyList(), 16_000, 1).reason)
    }

    @Test fun asrTaskAndAudioFileStateMachines() {
        val flow = AsrTaskFlow()
        var task = AsrTask("t1", "a1", "cloud", AsrMode.CLOUD, AsrTaskState.CREATED)
        assertEquals(AsrAction.SUBMIT, flow.actionFor(task))
        assertTrue(flow.canTransition(AsrTaskState.CREATED, AsrTaskState.SUBMITTED))
        assertFalse(flow.canTransition(AsrTaskState.SUCCEEDED, AsrTaskState.RUNNING))
        task = task.copy(state = AsrTaskState.SUBMITTED, remoteTaskId = "r1")
        assertEquals(AsrAction.POLL, flow.actionFor(task))
        // Two retryable failures keep the task SUBMITTED and count 2 retries.
        task = flow.onUpstreamFailure(flow.onUpstreamFailure(task))
        assertEquals(AsrTaskState.SUBMITTED to 2, task.state to task.retryCount)
        // The third failure uses up the retries: the task stays FAILED and is dead.
        task = flow.onUpstreamFailure(task)
        assertEquals(AsrTaskState.FAILED, task.state)
        assertEquals(AsrAction.DEAD, flow.actionFor(task))
        assertEquals(AsrAction.DONE, flow.actionFor(task.copy(state = AsrTaskState.SUCCEEDED)))

        // The audio file rules sit on the companion: local or failed audio may start uploading,
        // but audio already READY may not, and local audio cannot skip straight to READY.
        assertTrue(AsrTaskFlow.canTransition(AudioState.LOCAL_READY, AudioState.UPLOADING))
        assertTrue(AsrTaskFlow.canTransition(AudioState.FAILED, AudioState.UPLOADING))
        assertFalse(AsrTaskFlow.canTransition(AudioState.READY, AudioState.UPLOADING))
        assertFalse(AsrTaskFlow.canTransition(AudioState.LOCAL_READY, AudioState.READY))
    }

    @Test fun aFailureThatCannotBeRetriedStaysFailed() {
        val task = AsrTask("t1", "a1", "cloud", AsrMode.CLOUD, AsrTaskState.RUNNING, "r1")
        // A failure marked not retryable goes straight to FAILED, keeps the retry count at 0 and
        // stores the given error code.
        val failed = AsrTaskFlow().onUpstreamFailure(task, retryable = false, errorCode = "BAD_AUDIO")
        assertEquals(Triple(AsrTaskState.FAILED, 0, "BAD_AUDIO"), Triple(failed.state, failed.retryCount, failed.errorCode))
    }
}
