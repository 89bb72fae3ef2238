/*
 * Rate-limits proactive interjection requests per event id. onRequest checks mayRequest, records
 * the request minute and the current event, and sets Vibrated; approve, timeout or ignore then
 * settle the state. Timeout and ignore bar that event while today() returns the same value, keyed
 * as today() plus "/" plus the event id.
 */
package com.calvito.app.chat

/** 主动插话闸门：同一 event_id 在 dedupMin 分钟内只允许请求一次，当天忽略过的不再请求。 */
class InterjectionGate(
    private val nowMin: () -> Long = { 0L },
    private val today: () -> String = { "" },
) {
    val waitSec = 30
    val dedupMin = 10
    private val lastRequestByEvent = HashMap<String, Long>()
    private val ignoredToday = HashSet<String>() // by day/event_id
    private var current: String? = null // event_id of the request being asked
    var state: InterjectionState = InterjectionState.Requested
        private set

    fun mayRequest(req: InterjectionRequest): Boolean {
        if (ignoredToday.contains(today() + "/" + req.eventId)) return false
        val last = lastRequestByEvent[req.eventId] ?: return true
        // With the last request at minute 95 and nowMin at 100, 5 < 10 refuses; at 105 it allows.
        return (nowMin() - last) >= dedupMin
    }

    fun onRequest(req: InterjectionRequest): Boolean {
        if (!mayRequest(req)) {
            state = InterjectionState.Rejected(false); return false
        }
        lastRequestByEvent[req.eventId] = nowMin()
        current = req.eventId
        state = InterjectionState.Vibrated; return true
    }

    fun approve() { state = InterjectionState.Approved }
    fun timeout(): Boolean { ignoreCurrent(); state = InterjectionState.Rejected(timedOut = true); return false }
    fun ignore() { ignoreCurrent(); state = InterjectionState.Rejected(false) }
    private fun ignoreCurrent() { current?.let { ignoredToday += today() + "/" + it } }
}
