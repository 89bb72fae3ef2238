/*
 * Receives blood-oxygen callbacks from the ring SDK and writes them into shared RingLink state.
 * Live readings go through setVital under "SPO2", and the firmware mode and timing interval are
 * stored in RingLink fields. Timing and history packets are ignored here.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener
import com.caltenex.ble.conn.type.CRPBloodOxygenType

// —— 血氧：手环推回来的血氧读数
internal class RingLinkBloodOxygenListener : CRPBloodOxygenChangeListener {

    override fun onBloodOxygen(v: Int) {
        RingLink.setVital("SPO2", v)
    }

    // 记下固件报的血氧模式
    override fun onSupportBloodOxygenType(v: CRPBloodOxygenType?) {
        // A null type is stored as an empty string, which the log line then shows as unknown.
        RingLink.boMode = v?.name ?: ""
        RingLink.note("固件血氧模式：${RingLink.boMode.ifEmpty { "未知" }}")
    }

    override fun onTimingBloodOxygen(v: CRPTimingBloodOxygenInfo?) {}

    override fun onHistoryBloodOxygen(v: MutableList<CRPHistoryBloodOxygenInfo>?) {}

    // 定时测量间隔
    override fun onTimingInterval(v: Int) {
        RingLink.intervalSpo2 = v
    }
}
