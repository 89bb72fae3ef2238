/*
 * A day panel whose input field and two buttons appear only in EDIT mode.
 */
package com.calvito.app.calvito

data class CalendarDayPanel(
    val date: String,
    val events: List<TodoRow>,
    val mode: CalMode = CalMode.BROWSE,
) {
    val showsInput: Boolean
        get() = mode == CalMode.EDIT

    val buttons: List<String>
        get() = if (mode == CalMode.EDIT) listOf("保存", "取消") else emptyList()
}
