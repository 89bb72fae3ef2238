package com.caltenex.ble.ota.goodix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.caltenex.gatt2.DeviceServiceDetector;

/**
 * GATT callback of a restore connection: discovers the services once connected and checks that
 * the restore characteristics are there (DeviceServiceDetector disconnects otherwise).
 */
public class BleRestoreGattCallback extends BluetoothGattCallback {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            DeviceServiceDetector.getInstance().discoverServicesDelayed(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        DeviceServiceDetector.getInstance().checkRestoreServices(gatt.getServices());
    }
}
