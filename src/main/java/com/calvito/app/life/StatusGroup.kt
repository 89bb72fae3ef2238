/*
 * Four tab groups; the self-test expects statuses 1 to 9 to split across them.
 */
package com.calvito.app.life

enum class StatusGroup { TODO, DONE, EXPIRED, CONFIRM }
