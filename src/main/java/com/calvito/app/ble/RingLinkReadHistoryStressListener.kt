/*
 * Collects stress history for one read request into a shared output list, keeping only times
 * within floor..now. Timed packets are expanded into slots by RingLink.addSlots under "STRESS".
 * History entries are timestamped with msOf and filtered by validVital. Every non-null packet
 * counts the latch down.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo
import com.caltenex.ble.conn.bean.CRPTimingStressInfo
import com.caltenex.ble.conn.listener.CRPStressChangeListener
import java.util.Calendar
import java.util.concurrent.CountDownLatch

internal class RingLinkReadHistoryStressListener(
    private val latch: CountDownLatch,
    private val floor: Long,
    private val now: Long,
    private val out: ArrayList<RingLink.Hist>,
    private val cal: Calendar,
    private val ringLink: RingLink
) : CRPStressChangeListener {

    override fun onStressChange(v: Int) {}

    override fun onTimingStress(v: CRPTimingStressInfo?) {
        // A null timing packet leaves the latch untouched.
        if (v == null) return
        RingLink.addSlots(floor, now, out, cal, "STRESS", "压力", 
            RingLink.dayIndex(v.historyDay), v.list)
        latch.countDown()
    }

    override fun onHistoryStressChange(v: MutableList<CRPHistoryStressInfo>?) {
        // A null list counts as empty; the latch is still counted down after zero additions.
        val l = v ?: mutableListOf()
        ringLink.note("压力历史回包 ${l.size} 条")
        for (s in l) {
            val ts = ringLink.msOf(s.date, s.rawTime)
            if (ts in floor..now && ringLink.validVital("STRESS", s.stress)) {
                out.add(RingLink.Hist("STRESS", s.stress, ts))
            }
        }
        latch.countDown()
    }

    override fun onTimingInterval(v: Int) {}
}
