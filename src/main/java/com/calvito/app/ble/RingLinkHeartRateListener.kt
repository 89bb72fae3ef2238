/*
 * Feeds heart-rate readings from the ring into RingLink. Realtime, single and timed readings all
 * end in setVital under "HR", and the timed-measurement interval is stored and logged.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHeartRateInfo
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener

internal class RingLinkHeartRateListener : CRPHeartRateChangeListener {

    override fun onRealtimeHeartRate(v: Int) {
        RingLink.setVital("HR", v)
    }

    override fun onHistoryHeartRate(v: MutableList<CRPHistoryHeartRateInfo>?) {}

    // 定时测量来了一包：取最近一次大于 0 的读数写进 HR
    override fun onTimingHeartRate(v: CRPHeartRateInfo?) {
        val list = v?.hrList ?: return
        var pick: Int? = null
        // Walks backward so the last positive entry wins. For example, [72, 75, 0, 0] picks 75,
        // while a list with no positive value writes nothing.
        for (i in list.indices.reversed()) if (list[i] > 0) { pick = list[i]; break }
        pick?.let { RingLink.setVital("HR", it) }
    }

    override fun onHeartRate(v: Int) {
        RingLink.setVital("HR", v)
    }

    // 定时测量间隔（分钟）
    override fun onTimingInterval(v: Int) {
        RingLink.intervalHr = v
        RingLink.note("手环心率定时间隔 $v 分钟")
    }
}
