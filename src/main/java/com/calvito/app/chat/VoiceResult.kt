/*
 * Voice input outcome: an editable transcript, or a failure keeping the audio by default.
 */
package com.calvito.app.chat

sealed class VoiceResult {
    data class Transcript(val text: String, val editable: Boolean = true) : VoiceResult()
    data class Failed(val keepAudio: Boolean = true) : VoiceResult()
}
