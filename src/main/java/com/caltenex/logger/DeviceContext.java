package com.caltenex.logger;

import android.content.Context;

/**
 * Holds the application context (files written by transfers go below its files dir) and the
 * address of the device being connected.
 */
public class DeviceContext {

    private static volatile Context context;
    private static volatile String deviceAddress;

    private DeviceContext() {
    }

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }

    public static void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    public static String getDeviceAddress() {
        return deviceAddress;
    }
}
