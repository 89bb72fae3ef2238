/*
 * Keeps the GATT callback passed in at construction and has no other state or behaviour.
 */
package com.caltenex.ble.ota.goodix;

public class BleRestoreConnectionImpl implements BleRestoreConnection {

    private final BleRestoreGattCallback gattCallback;

    public BleRestoreConnectionImpl(BleRestoreGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }
}
