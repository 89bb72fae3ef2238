/*
 * Sends debug, info and error messages to the Android log under one fixed tag. String.valueOf
 * turns a null message into the text "null" before it is logged.
 */
package com.caltenex.ble.log;

import android.util.Log;

/**
 * Logging of the SDK under one tag.
 */
public class BleLog {

    private static final String TAG = "BleSdk";

    private BleLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
