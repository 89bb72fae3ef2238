/*
 * Maps connection state codes onto RingLink's shared flags and log. Code 1 sets connecting. Code 2
 * sets connected and clears the error, then queries the profile. Code 3 only logs. Every other
 * code clears connected, connecting and recording.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener

class RingLinkConnectionStateListener : CRPBleConnectionStateListener {
    override fun onConnectionStateChange(state: Int) {
        when (state) {
            1 -> {
                RingLink.connecting = true
                RingLink.note("连接中…")
            }

            2 -> {
                RingLink.connected = true
                RingLink.connecting = false
                RingLink.lastError = ""
                // Cancels the pending connect timeout on the main handler so it cannot fire after
                // success. Nulling it prevents a later second removal.
                RingLink.connectTimeout?.let { RingLink.main.removeCallbacks(it) }
                RingLink.connectTimeout = null
                RingLink.note("已连接 ${RingLink.deviceName.ifEmpty { RingLink.address }}")
                RingLink.queryProfile()
            }

            3 -> RingLink.note("断开中…")
            else -> {
                RingLink.connected = false
                RingLink.connecting = false
                RingLink.recording = false
                RingLink.note("连接已断开")
            }
        }
    }
}
