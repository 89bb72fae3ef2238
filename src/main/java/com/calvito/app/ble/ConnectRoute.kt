/*
 * Which path produced a successful connection: known MAC directly, or scan shortlist.
 */
package com.calvito.app.ble

enum class ConnectRoute { DIRECT, SCAN }
