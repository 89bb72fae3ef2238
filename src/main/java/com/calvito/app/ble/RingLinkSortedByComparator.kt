/*
 * Sorts RingLink.Hist by the at field via compareValues; ties return 0.
 */
package com.calvito.app.ble

/** Ascending by time. */
class RingLinkSortedByComparator() : Comparator<RingLink.Hist> {
                override fun compare(a: RingLink.Hist, b: RingLink.Hist) = compareValues(a.at, b.at)
            }
