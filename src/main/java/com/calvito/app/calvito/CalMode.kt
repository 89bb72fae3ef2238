/*
 * Two modes that a calendar day panel switches between.
 */
package com.calvito.app.calvito

enum class CalMode { BROWSE, EDIT }
