/*
 * Records the firmware's temperature mode and each completed measurement in RingLink. Readings
 * that fail validVital are logged and dropped. Accepted readings set liveTemp, with tempAt and
 * liveAt stamped to the same moment.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo
import com.caltenex.ble.conn.listener.CRPTempChangeListener
import com.caltenex.ble.conn.type.CRPTempType

// —— 体温：手环推回来的体温读数
internal class RingLinkTempListener : CRPTempChangeListener {

    override fun onTimingState(t: CRPTempType?, v: Int) {
        // A null type is stored as an empty string and logged as unknown.
        RingLink.tempMode = t?.name ?: ""
        RingLink.note("固件体温模式：${RingLink.tempMode.ifEmpty { "未知" }}")
    }

    override fun onHistoryTempChange(v: CRPHistoryTempInfo?) {}

    override fun onMeasureComplete(v: Float) {
        // 不在合理区间的体温当成没测出来，不记录
        if (!RingLink.validVital("TEMP", v)) {
            RingLink.note("手环回的体温 $v 不在合理区间，当成没测出来")
            return
        }
        RingLink.liveTemp = v
        RingLink.tempAt = System.currentTimeMillis()
        RingLink.liveAt = RingLink.tempAt
        RingLink.note("手环推来 TEMP = $v")
    }
}
