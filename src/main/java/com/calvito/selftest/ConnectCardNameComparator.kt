/*
 * Puts scan results whose lowercased name contains a band, ring or watch style keyword ahead of
 * all others, and leaves every other pair tied.
 */
package com.calvito.selftest

import com.calvito.app.ble.RingLink
import java.util.Comparator

/** 连接卡候选排序：名字像手环/戒指型号的排在前面 */
internal class ConnectCardNameComparator : Comparator<RingLink.Found> {
    override fun compare(a: RingLink.Found, b: RingLink.Found): Int {
        fun score(n: String): Int {
            val s = n.lowercase()
            return if (listOf("b20", "band", "ring", "xc-", "note", "watch", "bracelet").any { s.contains(it) }) 1 else 0
        }
        // The arguments are swapped, so a score of 1 sorts before 0.
        return compareValues(score(b.name), score(a.name))
    }
}
