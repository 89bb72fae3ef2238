/*
 * Holds an Android BluetoothAdapter that may be null and forwards device lookup, pairing and
 * enabled-state queries to it. Only hasAdapter and isBluetoothEnabled handle a null adapter.
 */
package com.caltenex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothAdapterWrapper {

    private final BluetoothAdapter adapter;

    public BluetoothAdapterWrapper(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Like getBondedDevices, this dereferences the adapter directly, so it needs hasAdapter() to
     * be true first.
     */
    public BluetoothDevice getRemoteDevice(String address) {
        return adapter.getRemoteDevice(address);
    }

    public boolean hasAdapter() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

}
