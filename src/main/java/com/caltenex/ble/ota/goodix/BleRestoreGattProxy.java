/*
 * Disconnects whatever GATT the connection manager holds as its restore connection, through the
 * shared GattHelper.
 */
package com.caltenex.ble.ota.goodix;

import com.caltenex.connection.ConnectionManager;
import com.caltenex.gatt.GattHelper;

public class BleRestoreGattProxy {

    private BleRestoreGattProxy() {
    }

    public static void disconnect() {
        GattHelper.disconnectGatt(ConnectionManager.getInstance().getRestoreGatt());
    }
}
