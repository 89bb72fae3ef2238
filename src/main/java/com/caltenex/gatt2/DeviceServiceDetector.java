/*
 * Holds one process-wide detector that checks whether a connected device's discovered services fit
 * this app or its restore firmware path, and disconnects through the proxies when they do not.
 * checkDeviceServices rebuilds the CharacteristicRegistry that getCharacteristicRegistry later
 * returns, and checkRestoreServices does the same for the restore service set. Both getters return
 * null until the matching check has run with a non-null list.
 */
package com.caltenex.gatt2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.caltenex.logger.DeviceContext;
import com.caltenex.ble.conn.proxy.BaseProxy;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.ota.goodix.BleRestoreDeviceServices;
import com.caltenex.ble.ota.goodix.BleRestoreGattProxy;
import com.caltenex.ble.ota.goodix.RestoreDeviceChangeListener;
import com.caltenex.ble.ota.goodix.RestoreFirmwareController;
import com.caltenex.thread.MainThreadPoster;

import java.util.List;

public class DeviceServiceDetector {
    private CharacteristicRegistry characteristicRegistry;

    private BleRestoreDeviceServices restoreDeviceServices;

    public static DeviceServiceDetector getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily,
     * and class initialization makes that creation happen only once.
     */
    private static class SingletonHolder {
        private static final DeviceServiceDetector INSTANCE = new DeviceServiceDetector();
    }

    public void discoverServicesDelayed(final BluetoothGatt gatt) {
        // Discovery is posted to run 500 ms later, and either a null gatt or a false return from
        // discoverServices ends the connection.
        MainThreadPoster.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isDiscoverServices = gatt != null && gatt.discoverServices();
                BleLog.d("discoverServices: " + isDiscoverServices);
                if (!isDiscoverServices) {
                    BaseProxy.disconnect();
                }
            }
        }, 500);
    }

    public BleRestoreDeviceServices getRestoreDeviceServices() {
        return restoreDeviceServices;
    }

    /**
     * Checks whether the device supports restore firmware.
     */
    public boolean checkRestoreServices(List<BluetoothGattService> serviceList) {
        boolean isRestoreSupported = false;
        if (null != serviceList) {
            // A null list leaves the previous restore services in place while still returning
            // false and disconnecting.
            this.restoreDeviceServices = new BleRestoreDeviceServices(serviceList);
            isRestoreSupported = restoreDeviceServices.isOrderly();
        }
        if (!isRestoreSupported) {
            BleRestoreGattProxy.disconnect();
        }
        return isRestoreSupported;
    }

    /**
     * Checks whether the device supports this application.
     */
    public boolean checkDeviceServices(List<BluetoothGattService> serviceList) {
        boolean isSupported;
        if (null != serviceList) {
            // Each non-null list replaces the registry, while a null list keeps the old one, so
            // getCharacteristicRegistry may still return a registry from an earlier check.
            this.characteristicRegistry = new CharacteristicRegistry(serviceList);
            isSupported = characteristicRegistry.isComplete();
        } else {
            isSupported = false;
        }

        BleLog.d("isExampleVendor: " + isSupported);
        if (!isSupported) {
            BaseProxy.disconnect();
        }

        // If current device did not support this app, but support restore
        if (!isSupported && null != serviceList) {
            BleRestoreDeviceServices supportRestoreDeviceServices = new BleRestoreDeviceServices(serviceList);
            if (supportRestoreDeviceServices.isOrderly()){
                RestoreDeviceChangeListener changeListener = RestoreFirmwareController.getInstance().getRestoreDeviceChangeListener();
                if(changeListener != null){
                    changeListener.onRestoreDevice(DeviceContext.getDeviceAddress());
                }
            }
        }
        return isSupported;
    }


    public CharacteristicRegistry getCharacteristicRegistry() {
        return characteristicRegistry;
    }
}
