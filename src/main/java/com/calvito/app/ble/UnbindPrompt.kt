/*
 * Warning data from request, with the window given in whole seconds.
 */
package com.calvito.app.ble

data class UnbindPrompt(
    val confirmRequired: Boolean,
    val confirmWindowSec: Long,
    val warningText: List<String>,
)
