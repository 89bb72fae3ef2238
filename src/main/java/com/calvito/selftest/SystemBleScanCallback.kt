/*
 * Receives system BLE scan results and failures and forwards them to the activity through its UI
 * handler. Each callback carries the scan generation it was created with, and anything from an
 * older scan is dropped. The generation is checked on arrival and again inside the posted block,
 * because a newer scan can start before the block runs. Failures set a hint on the connect card
 * and refresh it, but only while the activity is still alive.
 */
package com.calvito.selftest

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import com.calvito.app.ble.RingLink

/** 系统 BLE 扫描回调：扫描代次未变时才把结果交给 UI 线程 */
internal class SystemBleScanCallback(
    private val gen: Int,
    private val activity: UiActivity,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        if (gen != activity.scanGeneration || result == null) return
        try {
            val dev = result.device ?: return
            // A device whose address cannot be read is skipped; a missing name becomes empty and
            // an unreadable RSSI becomes 0.
            val addr = try { dev.address } catch (_: Throwable) { null } ?: return
            val nm = try { dev.name } catch (_: Throwable) { null } ?: ""
            val rs = try { result.rssi } catch (_: Throwable) { 0 }
            activity.uiHandler.post { if (gen == activity.scanGeneration) activity.addFound(RingLink.Found(nm, addr, rs), gen) }
        } catch (t: Throwable) { Log.e("XC_V11", "bleScanResult", t) }
    }

    override fun onScanFailed(errorCode: Int) {
        if (gen != activity.scanGeneration) return
        activity.uiHandler.post { if (gen == activity.scanGeneration && !activity.isFinishing && !activity.isDestroyed) {
            activity.sysScanHint = "系统扫描被拒绝（码 $errorCode）：常见原因是定位权限没给，或刚开关过蓝牙"
            activity.refreshConnectCard()
        } }
    }
}
