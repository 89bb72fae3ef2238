/*
 * Sorts recording rows newest first by comparing b's timeMs to a's.
 */
package com.calvito.selftest

import java.util.Comparator

internal class RecRowTimeComparator : Comparator<VoiceListRecRow> {
    override fun compare(a: VoiceListRecRow, b: VoiceListRecRow) = compareValues(b.timeMs, a.timeMs)
}
