/*
 * Uses the primary comparator first and breaks its ties by signal strength, strongest first.
 */
package com.calvito.selftest

import com.calvito.app.ble.RingLink
import java.util.Comparator

/** 先按主比较器排，相同时信号强（RSSI 高）的在前 */
internal class ConnectCardRssiComparator(
    private val primary: Comparator<RingLink.Found>,
) : Comparator<RingLink.Found> {
    override fun compare(a: RingLink.Found, b: RingLink.Found): Int {
        val byName = primary.compare(a, b)
        // Comparing b to a puts higher RSSI first, so -50 sorts ahead of -70.
        return if (byName != 0) byName else compareValues(b.rssi, a.rssi)
    }
}
