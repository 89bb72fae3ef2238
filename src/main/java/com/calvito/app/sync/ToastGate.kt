/*
 * Rate-limits toasts per error code, remembering when each code was last shown.
 */
package com.calvito.app.sync

/**
 * Toast 去重：key=错误码；5s 内相同 key 不重复显示；clock 可注入以便测试。
 */
class ToastGate(private val nowSec: () -> Long) {
    private val lastShown = HashMap<String, Long>()

    fun shouldShow(code: String): Boolean {
        val t = nowSec()
        val last = lastShown[code]
        // With last=10, t=14 is blocked and t=15 is shown; a blocked call keeps the old time.
        if (last != null && t - last < 5) {
            return false
        }
        lastShown[code] = t
        return true
    }
}
