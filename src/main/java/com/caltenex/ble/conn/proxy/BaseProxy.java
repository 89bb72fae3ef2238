/*
 * Base for the BLE proxies. It gives them the detected device's characteristic registry and a
 * static disconnect that closes the connection manager's current GATT.
 */
package com.caltenex.ble.conn.proxy;

import android.bluetooth.BluetoothGatt;

import com.caltenex.connection.ConnectionManager;
import com.caltenex.gatt.GattHelper;
import com.caltenex.gatt2.CharacteristicRegistry;
import com.caltenex.gatt2.DeviceServiceDetector;

public abstract class BaseProxy {

    protected CharacteristicRegistry getDeviceServices() {
        return DeviceServiceDetector.getInstance().getCharacteristicRegistry();
    }

    public static void disconnect() {
        BluetoothGatt gatt = ConnectionManager.getInstance().getBluetoothGatt();
        GattHelper.disconnectGatt(gatt);
    }

}
