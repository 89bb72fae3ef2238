package com.calvito.app.ble

/** A device-API call refused by the server; code is the server's error code. */
class DeviceApiException(val code: String, message: String? = null) : Exception(message)
