/*
 * Receipt states; only PENDING and SENT block CommandGate.
 */
package com.calvito.app.ble

enum class CommandState { PENDING, SENT, ACKED, FAILED, TIMEOUT }
