/*
 * Fixed set of three audio encodings: Opus, MP3 and WAV.
 */
package com.calvito.app.audio

enum class AudioFormat {
    OPUS, MP3, WAV
}
