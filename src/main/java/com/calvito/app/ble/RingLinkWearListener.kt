/*
 * Stores the ring's wear state in RingLink.wearing as 1 for worn and 0 for removed, and logs a
 * matching message.
 */
package com.calvito.app.ble

import com.caltenex.ble.conn.listener.CRPWearStateChangeListener

// —— 戴没戴：手环把"摘下/戴上"这一下推过来
internal class RingLinkWearListener : CRPWearStateChangeListener {
    override fun onWearStateChange(isWearing: Boolean) {
        RingLink.wearing = if (isWearing) 1 else 0
        RingLink.note(if (isWearing) "手环：已戴在手腕上" else "手环：没戴（没戴测不出心率）")
    }
}
