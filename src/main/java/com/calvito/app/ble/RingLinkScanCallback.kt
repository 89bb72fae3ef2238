/*
 * Turns SDK scan results into RingLink.Found records passed to onFound, and calls onDone when the
 * scan finishes. Each device field is read inside its own try, so a failing getter affects only
 * that field. An outer catch logs any other exception so it does not leave the callback.
 */
package com.calvito.app.ble

import com.caltenex.ble.scan.bean.CRPScanDevice
import com.caltenex.ble.scan.callback.CRPScanCallback

internal class RingLinkScanCallback(
    private val onFound: (RingLink.Found) -> Unit,
    private val onDone: () -> Unit
) : CRPScanCallback {

    override fun onScanning(device: CRPScanDevice?) {
        if (device == null) return
        try {
            val bd = device.device ?: return
            var raw: String? = null
            try { raw = bd.address } catch (e: Throwable) {}
            val address = raw
            // Without a readable address, no Found is reported for this device.
            if (address == null) return
            var rawName: String? = null
            try { rawName = bd.name } catch (e: Throwable) {}
            val name = if (rawName.isNullOrEmpty()) "未命名设备" else rawName
            // An unreadable RSSI stays 0.
            var rssi = 0
            try { rssi = device.rssi } catch (e: Throwable) {}
            onFound(RingLink.Found(name, address, rssi))
        } catch (e: Throwable) {
            RingLink.note("扫描回调异常（已忽略）：${e.javaClass.simpleName}")
        }
    }

    override fun onScanComplete(results: MutableList<CRPScanDevice>?) {
        try {
            RingLink.note("扫描结束，共 ${results?.size ?: 0} 台")
            onDone()
        } catch (e: Throwable) {
            RingLink.note("扫描收尾异常（已忽略）：${e.javaClass.simpleName}")
            // onDone is tried again after the first attempt fails, so the caller can still learn
            // the scan ended; a second failure is swallowed.
            try { onDone() } catch (e1: Throwable) {}
        }
    }
}
