/*
 * The two WalkRules states: idle, or recording.
 */
package com.calvito.app.walk

enum class WalkState { IDLE, RECORDING }
