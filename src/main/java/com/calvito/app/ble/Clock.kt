package com.calvito.app.ble

/** 时间来源抽象，便于用假时钟确定性断言。 */
fun interface Clock {
    /** 当前毫秒时间戳。 */
    fun nowMs(): Long
}
