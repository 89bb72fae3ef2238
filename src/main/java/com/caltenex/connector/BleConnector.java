/*
 * Defines how BLE links are made: a connection bound to a ConnectionGattCallback, a restore
 * connection bound to its own callback, and disconnect.
 */
package com.caltenex.connector;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.ota.goodix.BleRestoreConnection;
import com.caltenex.ble.ota.goodix.BleRestoreGattCallback;
import com.caltenex.connection.ConnectionGattCallback;

public interface BleConnector {

    CRPBleConnection createConnection(ConnectionGattCallback gattCallback);

    BleRestoreConnection createRestoreConnection(BleRestoreGattCallback bleRestoreGattCallback);

    void disconnect();

}
