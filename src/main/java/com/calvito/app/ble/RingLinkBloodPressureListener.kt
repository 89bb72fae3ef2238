/*
 * Takes a blood-pressure push from the ring and drops it when validVital rejects the
 * systolic/diastolic pair. Otherwise it stores both values under one timestamp.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener

// —— 血压：手环推回来的血压读数
internal class RingLinkBloodPressureListener : CRPBloodPressureChangeListener {
    override fun onBloodPressureChange(sys: Int, dia: Int) {
        if (!RingLink.validVital("BP", sys.toFloat(), dia.toFloat())) {
            RingLink.note("手环回的血压 $sys/$dia 不在合理区间，当成没测出来")
            return
        }
        RingLink.liveSbp = sys
        RingLink.liveDbp = dia
        RingLink.bpAt = System.currentTimeMillis()
        // bpAt and liveAt get the same instant, so the last-live time matches this reading.
        RingLink.liveAt = RingLink.bpAt
        RingLink.note("手环推来 BP = $sys/$dia")
    }
}
