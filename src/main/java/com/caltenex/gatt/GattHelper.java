/*
 * Hands close and disconnect of a BluetoothGatt to MainThreadPoster.postDelayed with zero delay.
 * The synchronized modifier covers only the posting, not the Runnable's later run.
 */
package com.caltenex.gatt;

import android.bluetooth.BluetoothGatt;

import com.caltenex.ble.log.BleLog;
import com.caltenex.thread.MainThreadPoster;

import java.lang.reflect.Method;

public class GattHelper {

    private GattHelper() {
    }

    public synchronized static void closeGatt(final BluetoothGatt gatt) {
        MainThreadPoster.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    // A failed refresh is only logged inside refreshCache, so close still runs.
                    refreshCache(gatt);
                    gatt.close();
                }
            }
        }, 0L);
    }

    public synchronized static void disconnectGatt(final BluetoothGatt gatt) {
        MainThreadPoster.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                }
            }
        }, 0L);
    }

    /**
     * 刷新Gatt缓存
     */
    private static void refreshCache(BluetoothGatt gatt) {
        try {
            // refresh is looked up by reflection because it is not in the public BluetoothGatt
            // API. Any failure, including a missing method or a null result unboxed by the cast,
            // ends in the catch.
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null && gatt != null) {
                boolean success = (Boolean) refresh.invoke(gatt);
                BleLog.i("refreshDeviceCache, is success:  " + success);
            }
        } catch (Exception e) {
            BleLog.i("exception occur while refreshing device: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
