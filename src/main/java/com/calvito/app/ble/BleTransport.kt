package com.calvito.app.ble

/**
 * BLE 平台边界。BLE 细节（GATT、命令帧、签名计算）收敛在其实现类内，
 * 公开面只暴露本接口。
 */
interface BleTransport {
    /** 按 BLE MAC 直连，[timeoutMs] 内连通返回 true。 */
    fun connectDirect(bleMac: String, timeoutMs: Long): Boolean

    /** 扫描 [durationMs] 后返回候选列表。 */
    fun scan(durationMs: Long): List<ScanCandidate>

    /** 对服务器下发的 challenge 签名。 */
    fun signChallenge(challenge: String): String

    /** 断开当前连接。 */
    fun disconnect()
}
