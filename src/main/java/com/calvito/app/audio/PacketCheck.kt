/*
 * Audits a batch of PCM chunks for two faults: wrong packet lengths and gaps in the sequence
 * numbers. The expected length comes from the rate, channel count, bit depth and chunk duration,
 * and the result is a PacketAudit.
 */
package com.calvito.app.audio

/** 纯 JVM 的包长/丢包校验。 */
object PacketCheck {

    /**
     * Integer division truncates the result, so 16000 Hz mono 16-bit audio at 20 ms gives
     * 16000*1*2*20/1000 = 640 bytes.
     */
    fun expectedChunkBytes(rateHz: Int, channels: Int, chunkMs: Int, bits: Int = 16): Int =
        rateHz * channels * (bits / 8) * chunkMs / 1_000

    fun audit(
        chunks: List<PcmChunk>,
        rateHz: Int,
        channels: Int,
        chunkMs: Int = 20,
        bits: Int = 16,
    ): PacketAudit {
        val expected = expectedChunkBytes(rateHz, channels, chunkMs, bits)
        val bad = ArrayList<Int>()
        val missing = ArrayList<Int>()
        var total = 0L
        var last: Int? = null
        chunks.sortedBy { it.seq }.forEach { c ->
            total += c.bytes
            if (c.bytes != expected) bad.add(c.seq)
            // The check runs after sorting, so seqs 3 then 6 record 4 and 5 as missing. A
            // duplicate seq produces an empty range and adds nothing.
            if (last != null && c.seq != last!! + 1) {
                for (s in (last!! + 1) until c.seq) missing.add(s)   // 缺的 seq
            }
            last = c.seq
        }
        // A length error takes precedence over a gap in the reason text, and ok is false for an
        // empty list.
        val reason = when {
            chunks.isEmpty() -> "没有采到任何音频包"
            bad.isNotEmpty() -> "包长不等于期望 $expected 字节的包：$bad"
            missing.isNotEmpty() -> "序号不连续，缺包：$missing"
            else -> "ok"
        }
        return PacketAudit(
            ok = bad.isEmpty() && missing.isEmpty() && chunks.isNotEmpty(),
            missingSeq = missing,
            badLength = bad,
            totalBytes = total,
            reason = reason,
        )
    }

}
