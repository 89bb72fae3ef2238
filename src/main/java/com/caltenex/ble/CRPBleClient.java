/*
 * Finds nearby Bluetooth LE devices and builds device handles by address. create initialises
 * DeviceContext with the application context. scanDevice stops any earlier scan, starts a system
 * LE scan that keeps one entry per address, and posts a main-looper timeout that stops the scan
 * and reports the list. scanCallback and scanTimeoutTask hold the shared scan state and are
 * changed only under the client lock.
 */
package com.caltenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.scan.bean.CRPScanDevice;
import com.caltenex.ble.scan.callback.CRPScanCallback;
import com.caltenex.bluetooth.BluetoothAdapterWrapper;
import com.caltenex.connection.BleDeviceImpl;
import com.caltenex.logger.DeviceContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the SDK: scans for rings and hands out a {@link CRPBleDevice} per address.
 */
public class CRPBleClient {

    private final Context context;
    private final BluetoothManager bluetoothManager;
    private final BluetoothAdapterWrapper adapterWrapper;
    /**
     * Bound to the main looper, so every scan timeout task runs on the main thread, whatever
     * thread started the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a scan started here is running. The timeout task also compares it by
     * identity to tell whether it still owns the scan.
     */
    private ScanCallback scanCallback;
    private Runnable scanTimeoutTask;

    private CRPBleClient(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // When the system returns no BluetoothManager, the wrapper is built with a null adapter
        // instead of failing here.
        adapterWrapper = new BluetoothAdapterWrapper(bluetoothManager == null ? null : bluetoothManager.getAdapter());
    }

    /**
     * Recording downloads and flash-log exports write below this context's files dir, so the
     * application context is handed to DeviceContext here.
     */
    public static CRPBleClient create(Context context) {
        // Falls back to the given context only when it has no application context. Otherwise the
        // long-lived client and DeviceContext hold the application context rather than, say, an
        // Activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DeviceContext.init(appContext);
        return new CRPBleClient(appContext);
    }

    /**
     * Scans for periodMs, reporting each device once through onScanning and all of them through
     * onScanComplete. When Bluetooth is off or no LE scanner is available it reports an
     * empty result at once and returns false.
     */
    public synchronized boolean scanDevice(final CRPScanCallback callback, long periodMs) {
        // Replacing any running scan first means one client runs at most one scan. The old timeout
        // is removed, so the old callback never gets onScanComplete.
        cancelScan();
        final BluetoothLeScanner scanner = adapterWrapper.isBluetoothEnabled()
                ? bluetoothManager.getAdapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            if (callback != null) {
                callback.onScanComplete(new ArrayList<CRPScanDevice>());
            }
            return false;
        }
        // Keyed by address in first-seen order. It has its own lock because scan results and the
        // timeout task use it outside the client lock.
        final Map<String, CRPScanDevice> found = new LinkedHashMap<>();
        final ScanCallback leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                CRPScanDevice scanDevice;
                synchronized (found) {
                    // Only the first result per address is kept, so the reported RSSI is that of
                    // the first sighting and later results for the same address are dropped.
                    if (device == null || found.containsKey(device.getAddress())) {
                        return;
                    }
                    scanDevice = new CRPScanDevice(device, result.getRssi());
                    found.put(device.getAddress(), scanDevice);
                }
                if (callback != null) {
                    callback.onScanning(scanDevice);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan is only logged. scanCallback stays set, so the timeout still fires
                // and reports whatever was collected.
                BleLog.e("scan failed: " + errorCode);
            }
        };
        scanCallback = leCallback;
        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                synchronized (CRPBleClient.this) {
                    // Stale-task guard: if scan A is superseded by scan B, or cancelScan ran,
                    // scanCallback no longer equals A's callback, so A's task returns without
                    // stopping B or reporting.
                    if (scanCallback != leCallback) {
                        return;
                    }
                    stopScan();
                }
                // The listener runs after the client lock is released and gets a copy of the map's
                // values, so its list is independent of the map.
                if (callback != null) {
                    List<CRPScanDevice> results;
                    synchronized (found) {
                        results = new ArrayList<>(found.values());
                    }
                    callback.onScanComplete(results);
                }
            }
        };
        scanner.startScan(leCallback);
        // A zero or negative periodMs makes the timeout run as soon as the main looper reaches it.
        handler.postDelayed(scanTimeoutTask, periodMs);
        return true;
    }

    public synchronized void cancelScan() {
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        stopScan();
    }

    /**
     * Must run under the client lock, as both callers do. The field is cleared even when Bluetooth
     * is off; in that case the client forgets the scan, but the system scanner is not told to
     * stop.
     */
    private void stopScan() {
        ScanCallback callback = scanCallback;
        scanCallback = null;
        if (callback == null || !adapterWrapper.isBluetoothEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    /**
     * Returns null for an address that is not a valid Bluetooth address or without an adapter.
     */
    public CRPBleDevice getBleDevice(String address) {
        // checkBluetoothAddress accepts only the upper-case form, such as 00:11:22:AA:BB:CC, so a
        // null or lower-case address yields null here.
        if (!adapterWrapper.hasAdapter() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        // Each call makes a new BleDeviceImpl, so two calls for the same address return two
        // distinct objects.
        return new BleDeviceImpl(context, adapterWrapper.getRemoteDevice(address), bluetoothManager);
    }
}
