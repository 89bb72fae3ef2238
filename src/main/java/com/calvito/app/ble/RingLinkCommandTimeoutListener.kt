/*
 * Logs each command-response timeout through RingLink.note with its command name and parameters,
 * using "?" and empty text when they are missing.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.bean.CRPCommandTimeoutInfo
import com.caltenex.ble.conn.listener.CRPCommandResponseTimeoutListener

class RingLinkCommandTimeoutListener : CRPCommandResponseTimeoutListener {
    override fun onCommandResponseTimeout(timeoutInfo: CRPCommandTimeoutInfo?) {
        RingLink.note("指令超时：${timeoutInfo?.commandName ?: "?"} ${timeoutInfo?.commandParams ?: ""}")
    }
}
