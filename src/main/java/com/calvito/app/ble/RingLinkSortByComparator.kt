/*
 * Orders RingLink.Hist entries by at through compareValues; equal times compare as 0.
 */
package com.calvito.app.ble

/** Ascending by time. */
class RingLinkSortByComparator() : Comparator<RingLink.Hist> {
                        override fun compare(a: RingLink.Hist, b: RingLink.Hist) = compareValues(a.at, b.at)
                    }
