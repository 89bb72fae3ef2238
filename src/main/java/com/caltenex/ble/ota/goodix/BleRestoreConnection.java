package com.caltenex.ble.ota.goodix;

/**
 * A connection to a ring that waits in its restore (bootloader) firmware.
 */
public interface BleRestoreConnection {
}
