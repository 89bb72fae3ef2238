/*
 * Models one medication-schedule row; button state and confirmation derive from taken.
 */
package com.calvito.app.health

data class MedicationRow(
    val id: String,
    val eventId: String,
    val drugName: String,
    val dose: String,
    val scheduledAt: String,
    val taken: Boolean,
    val eventStatus: String,
) {
    val buttonText: String get() = if (taken) "已服 ✓" else "已服"
    val buttonEnabled: Boolean get() = !taken

    /** 未到时间提前点需要二次确认（按 ISO 字符串比较）。 */
    fun requiresConfirm(nowIso: String): Boolean = !taken && nowIso < scheduledAt

    /** 点已服后：事件置 7，occurred=true。 */
    fun afterTaken(): MedicationRow = copy(taken = true, eventStatus = statusAfterTaken)
    /**
     * Constant regardless of eventStatus; afterTaken copies it in.
     */
    val statusAfterTaken: String get() = "7"
    val occurredAfterTaken: Boolean get() = true
}
