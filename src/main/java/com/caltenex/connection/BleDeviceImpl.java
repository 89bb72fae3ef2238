/*
 * Wraps one Android BluetoothDevice as a CRPBleDevice and hands connection work to a
 * ConnectionFactoryImpl created for that device. One ConnectionGattCallback is created per wrapper
 * and passed to every connect call, so its stale-GATT tracking and listeners carry across
 * reconnects. Equality and hashing follow the wrapped device, and isConnected asks the system
 * BluetoothManager rather than the callback.
 */
package com.caltenex.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.ota.goodix.BleRestoreConnection;
import com.caltenex.ble.ota.goodix.BleRestoreGattCallback;
import com.caltenex.connector.BleConnector;
import com.caltenex.logger.DeviceContext;

public class BleDeviceImpl implements CRPBleDevice {

    private BluetoothDevice device;
    private ConnectionGattCallback gattCallback;

    private BluetoothManager bluetoothManager;
    private BleConnector connector;

    public BleDeviceImpl(Context context, BluetoothDevice device, BluetoothManager bluetoothManager) {
        gattCallback = new ConnectionGattCallback();

        this.device = device;
        this.bluetoothManager = bluetoothManager;
        connector = new ConnectionFactoryImpl(context, device);
    }

    @Override
    public CRPBleConnection connect() {
        // Records the device address in DeviceContext before connectGatt is started, so it is
        // already set when GATT callbacks arrive.
        DeviceContext.setDeviceAddress(device.getAddress());
        return connector.createConnection(gattCallback);
    }

    @Override
    public BleRestoreConnection connectRestore() {
        // Each restore connection gets a fresh BleRestoreGattCallback, unlike connect, which
        // reuses the shared callback.
        return connector.createRestoreConnection(new BleRestoreGattCallback());
    }

    @Override
    public void disconnect() {
        connector.disconnect();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDeviceImpl)) return false;
        BleDeviceImpl that = (BleDeviceImpl) o;
        // Compares through the other object's getBluetoothDevice, matching hashCode, which also
        // uses the device.
        return device.equals(that.getBluetoothDevice());
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }


    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public boolean isConnected() {
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }
}
