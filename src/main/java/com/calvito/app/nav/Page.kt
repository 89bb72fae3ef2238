/*
 * Enumerates fifteen pages, of which the self-test treats LOGIN and HOME as roots with no back
 * target.
 */
package com.calvito.app.nav

/** 全局导航图的页面，由 N01–N10 自验覆盖。 */
enum class Page {
    LOGIN, ONBOARDING, HOME,
    CHAT, DEVICE_BIND, RECORDING, MEETING_LIST, MEETING_DETAIL,
    SHARE_PICKER, TEAM_MANAGE, HEALTH, LIFE_TODAY, LIFE_CALENDAR,
    SETTINGS, ABOUT,
}
