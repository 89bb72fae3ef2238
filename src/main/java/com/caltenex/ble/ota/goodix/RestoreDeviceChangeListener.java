package com.caltenex.ble.ota.goodix;

public interface RestoreDeviceChangeListener {

    /**
     * A ring at this address answered in restore mode.
     */
    void onRestoreDevice(String address);
}
