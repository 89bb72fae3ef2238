/*
 * Holds the display fields of one recording row, its timeMs sort key and its click action.
 */
package com.calvito.selftest

internal class VoiceListRecRow(
    val name: String,
    val src: String,
    val dev: String,
    val scene: String,
    val timeMs: Long,
    val sub: String,
    val onClick: () -> Unit,
)
