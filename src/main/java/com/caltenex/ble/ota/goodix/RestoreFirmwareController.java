/*
 * A lazy process-wide singleton, built on the first getInstance call through the holder class,
 * that exposes a restore-device listener.
 */
package com.caltenex.ble.ota.goodix;

public class RestoreFirmwareController {

    /**
     * Starts as null, and no method in this class assigns it.
     */
    private RestoreDeviceChangeListener restoreDeviceChangeListener;

    private RestoreFirmwareController() {
    }

    private static class InstanceHolder {
        private static final RestoreFirmwareController INSTANCE = new RestoreFirmwareController();
    }

    public static RestoreFirmwareController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public RestoreDeviceChangeListener getRestoreDeviceChangeListener() {
        return restoreDeviceChangeListener;
    }
}
