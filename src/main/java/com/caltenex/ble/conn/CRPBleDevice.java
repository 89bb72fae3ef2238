/*
 * Handle for one remote device: connect yields a CRPBleConnection, connectRestore a
 * BleRestoreConnection, and the other methods disconnect it or report its address, name, system
 * device and connection state.
 */
package com.caltenex.ble.conn;

import android.bluetooth.BluetoothDevice;

import com.caltenex.ble.ota.goodix.BleRestoreConnection;

/**
 * One ring found by {@link com.caltenex.ble.CRPBleClient}; implemented by
 * com.caltenex.connection.BleDeviceImpl.
 */
public interface CRPBleDevice {

    CRPBleConnection connect();

    BleRestoreConnection connectRestore();

    void disconnect();

    String getAddress();

    BluetoothDevice getBluetoothDevice();

    String getName();

    boolean isConnected();
}
