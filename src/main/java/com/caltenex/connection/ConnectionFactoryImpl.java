/*
 * Opens LE GATT connections for one device. The normal path resets the shared callback, calls
 * connectGatt, hands the result back to the callback, registers it with ConnectionManager and
 * returns the one ConnectionHandler this factory owns, rebound each time. The restore path only
 * connects and registers the GATT as the restore GATT.
 */
package com.caltenex.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.proxy.BaseProxy;
import com.caltenex.ble.ota.goodix.BleRestoreConnection;
import com.caltenex.ble.ota.goodix.BleRestoreConnectionImpl;
import com.caltenex.ble.ota.goodix.BleRestoreGattCallback;
import com.caltenex.connector.BleConnector;

public class ConnectionFactoryImpl implements BleConnector {

    private Context context;
    private BluetoothDevice device;
    private ConnectionHandler connectionHandler;

    public ConnectionFactoryImpl(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;

        connectionHandler = new ConnectionHandler();
    }

    @Override
    public CRPBleConnection createConnection(ConnectionGattCallback bleGattCallback) {
        // Reset has to come before connectGatt: it opens the callback's connecting window, which
        // lets a connected event arriving before connectGatt returns adopt the new GATT.
        bleGattCallback.resetConnection();
        BluetoothGatt bluetoothGatt;
        try {
            bluetoothGatt = connectGatt(bleGattCallback);
        } catch (RuntimeException e) {
            // On failure the callback is told there is no GATT, which closes the connecting window
            // and sets its state to disconnected, before the exception is rethrown.
            bleGattCallback.acceptConnection(null);
            throw e;
        }
        bleGattCallback.acceptConnection(bluetoothGatt);
        ConnectionManager.getInstance().setGatt(bluetoothGatt);
        connectionHandler.bindGattCallback(bleGattCallback);
        return connectionHandler;
    }

    @Override
    public void disconnect() {
        BaseProxy.disconnect();
    }

    @Override
    public BleRestoreConnection createRestoreConnection(BleRestoreGattCallback bleGattCallback) {
        BluetoothGatt bluetoothGatt = connectGatt(bleGattCallback);

        ConnectionManager.getInstance().setRestoreGatt(bluetoothGatt);
        return new BleRestoreConnectionImpl(bleGattCallback);
    }

    private BluetoothGatt connectGatt(BluetoothGattCallback callback) {
        // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE forces
        // Bluetooth Low Energy.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
