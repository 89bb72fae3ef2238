/*
 * Maps backend status codes to display statuses. of() returns the entry whose code matches
 * exactly, or null when the code is null or unknown.
 */
package com.calvito.app.life

// 事件状态：code 为后端状态码，label 为展示文案。
enum class EventStatus(val code: String, val label: String) {
    GENERAL_TODO("1", "一般待办"),
    TO_CONFIRM("2", "待确认"),
    KEY_TODO("3", "重点待办"),
    KEY_DONE_BY_CLICK("4", "重点已办"),
    KEY_EXPIRED("5", "重点过期"),
    DONE("6", "已办"),
    GENERAL_DONE_BY_CLICK("7", "一般已办"),
    GENERAL_EXPIRED("8", "一般过期"),
    GENERAL_DONE_BY_VOICE("9", "一般已办（语音）");

    companion object {
        fun of(code: String?): EventStatus? = entries.firstOrNull { it.code == code }
    }
}
