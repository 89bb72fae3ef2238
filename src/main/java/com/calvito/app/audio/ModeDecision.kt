/*
 * Pairs a chosen RecordMode with a String naming its source.
 */
package com.calvito.app.audio

data class ModeDecision(val mode: RecordMode, val source: String)
