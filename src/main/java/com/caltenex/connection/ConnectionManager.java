package com.caltenex.connection;

import android.bluetooth.BluetoothGatt;

import com.caltenex.ble.conn.type.CRPProtocolVersion;

/**
 * Holds the current GATT, the restore GATT, the negotiated MTU and the protocol version, shared by
 * the connection, the proxies and the frame builders.
 */
public class ConnectionManager {

    private static final int DEFAULT_ATT_MTU = 23;
    private static final int ATT_HEADER_SIZE = 3;

    private volatile BluetoothGatt bluetoothGatt;
    private volatile BluetoothGatt restoreGatt;
    private volatile int mtu = DEFAULT_ATT_MTU - ATT_HEADER_SIZE;
    private volatile CRPProtocolVersion protocolVersion;

    private ConnectionManager() {
    }

    private static class InstanceHolder {
        private static final ConnectionManager INSTANCE = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public BluetoothGatt getGatt() {
        return bluetoothGatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.bluetoothGatt = gatt;
    }

    public BluetoothGatt getRestoreGatt() {
        return restoreGatt;
    }

    public void setRestoreGatt(BluetoothGatt gatt) {
        this.restoreGatt = gatt;
    }

    /**
     * Bytes one write may carry: the ATT MTU less its 3-byte header (20 by default).
     */
    public int getMtu() {
        return mtu;
    }

    public void setMtu(int attMtu) {
        this.mtu = attMtu - ATT_HEADER_SIZE;
    }

    public void resetMtu() {
        this.mtu = DEFAULT_ATT_MTU - ATT_HEADER_SIZE;
    }

    public CRPProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(CRPProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * The legacy protocol does not negotiate a larger MTU, so frames stay at the default size.
     */
    public void onLegacyProtocolConnected() {
        resetMtu();
    }
}
