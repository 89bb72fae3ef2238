/*
 * Scans every characteristic of every service once, in the constructor, and keeps those whose UUID
 * matches one of three constants. isOrderly then reports whether all three were found.
 */
package com.caltenex.ble.ota.goodix;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.caltenex.constants.BleConstants;

import java.util.List;
import java.util.UUID;

/**
 * The restore characteristics (BleConstants.UUID_1 to UUID_3) found among a device's services.
 */
public class BleRestoreDeviceServices {

    private BluetoothGattCharacteristic characteristic1;
    private BluetoothGattCharacteristic characteristic2;
    private BluetoothGattCharacteristic characteristic3;

    public BleRestoreDeviceServices(List<BluetoothGattService> serviceList) {
        // If a UUID occurs in more than one service, the last one seen wins, because each match
        // overwrites its field. An empty list leaves all three fields null.
        for (BluetoothGattService service : serviceList) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(BleConstants.UUID_1)) {
                    characteristic1 = characteristic;
                } else if (uuid.equals(BleConstants.UUID_2)) {
                    characteristic2 = characteristic;
                } else if (uuid.equals(BleConstants.UUID_3)) {
                    characteristic3 = characteristic;
                }
            }
        }
    }

    /**
     * True when all restore characteristics are present.
     */
    public boolean isOrderly() {
        // Each field stays null until a match is found, so a single missing characteristic makes
        // this false.
        return characteristic1 != null && characteristic2 != null && characteristic3 != null;
    }
}
