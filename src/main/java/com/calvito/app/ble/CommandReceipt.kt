package com.calvito.app.ble

/** 近期命令回执。 */
data class CommandReceipt(
    val id: String,
    val deviceId: String,
    val type: CommandType,
    val state: CommandState,
    val sentAtUtcMs: Long,
    val ackedAtUtcMs: Long? = null,
    val errorCode: String? = null,
)
