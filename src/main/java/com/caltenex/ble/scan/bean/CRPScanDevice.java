/*
 * Pairs a discovered Bluetooth device with its signal strength; both fields are final. Name and
 * MAC are read from the device on each call rather than stored.
 */
package com.caltenex.ble.scan.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备
 */
public class CRPScanDevice {

    private final BluetoothDevice device;
    private final int rssi;

    public CRPScanDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * 没有蓝牙权限时抛出 SecurityException
     */
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }
}
