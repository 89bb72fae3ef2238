/*
 * Immutable value holding an audio file's mode, state, duration and optional upload result.
 */
package com.calvito.app.audio

data class AudioFileSnapshot(
    val id: String,
    val mode: RecordMode,
    val state: AudioState,
    val durationSec: Int,
    val storageKey: String,
    val uploadUrl: String? = null,
    val uploadError: String? = null,
)
