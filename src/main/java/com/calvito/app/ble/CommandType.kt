/*
 * Command kinds; the self-test uses START_RECORD and VIBRATE receipts.
 */
package com.calvito.app.ble

/** 发给手环的命令。 */
enum class CommandType {
    START_RECORD, STOP_RECORD, FIND_DEVICE, VIBRATE, SYNC_TIME, MEASURE, SET_USER_INFO, SET_PIN
}
