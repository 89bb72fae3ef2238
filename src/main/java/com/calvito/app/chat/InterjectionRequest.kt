/*
 * Carries the event id the gate deduplicates and ignores by, plus a reason.
 */
package com.calvito.app.chat

data class InterjectionRequest(val eventId: String, val reason: String)
