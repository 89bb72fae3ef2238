/*
 * Three-valued link state, from disconnected through connecting to connected.
 */
package com.calvito.app.ble

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
