/*
 * Collects HRV history for one read request into a shared output list. Only entries whose time
 * falls in floor..now are kept. Timed packets are spread into slots by RingLink.addSlots, while
 * history entries are converted one by one through msOf and must pass validVital. Each received
 * packet counts the latch down.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo
import com.caltenex.ble.conn.listener.CRPHrvChangeListener
import java.util.Calendar
import java.util.concurrent.CountDownLatch

internal class RingLinkReadHistoryHrvListener(
    private val latch: CountDownLatch,
    private val floor: Long,
    private val now: Long,
    private val out: ArrayList<RingLink.Hist>,
    private val cal: Calendar,
    private val ringLink: RingLink
) : CRPHrvChangeListener {

    override fun onHrv(v: Int) {}

    override fun onTimingHrv(v: CRPTimingHrvInfo?) {
        // A null timing packet returns before countDown, so it never releases the latch.
        if (v == null) return
        RingLink.addSlots(floor, now, out, cal, "HRV", "HRV", 
            RingLink.dayIndex(v.historyDay), v.hrvList)
        latch.countDown()
    }

    override fun onHistoryHrv(v: MutableList<CRPHistoryHrvInfo>?) {
        // A null list is treated as empty, so the latch is still released.
        val l = v ?: mutableListOf()
        ringLink.note("HRV 历史回包 ${l.size} 条")
        for (h in l) {
            val ts = ringLink.msOf(h.date, h.rawTime)
            if (ts in floor..now && ringLink.validVital("HRV", h.hrvValue)) {
                out.add(RingLink.Hist("HRV", h.hrvValue, ts))
            }
        }
        latch.countDown()
    }

    override fun onTimingInterval(v: Int) {}
}
