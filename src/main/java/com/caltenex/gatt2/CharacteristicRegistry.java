/*
 * Scans a list of discovered GATT services once, in the constructor, and keeps references to
 * specific characteristics chosen by substring match on their UUID text, for later lookup through
 * the getters. isComplete tells callers whether the fdd1, fdd2 and fdd3 characteristics were all
 * found, and getNotifyCharacteristics hands out a fixed five-entry list. Nothing is scanned again
 * after construction, so a new service list needs a new instance.
 */
package com.caltenex.gatt2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.caltenex.ble.log.BleLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the feature characteristics discovered on the device.
 */
public class CharacteristicRegistry {

    /**
     * Each field stays null when no matching characteristic was found; when several
     * characteristics match the same key, the last one seen in iteration order wins.
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic heartRateMeasurementCharacteristic;
    private BluetoothGattCharacteristic fdd1Characteristic;
    private BluetoothGattCharacteristic fdd2Characteristic;
    private BluetoothGattCharacteristic fdd3Characteristic;
    private BluetoothGattCharacteristic fdd5Characteristic;
    private BluetoothGattCharacteristic fdd6Characteristic;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;

    /**
     * serviceList must not be null, because the for-each loop would throw; an empty list yields an
     * instance with every field null.
     */
    public CharacteristicRegistry(List<BluetoothGattService> serviceList) {
        for (BluetoothGattService service : serviceList) {
            // UUIDs are lowercased so hex matching does not depend on case, and contains matches
            // the key anywhere in the UUID string, not only at one fixed position.
            String serviceUuid = service.getUuid().toString().toLowerCase();
            BleLog.i("serviceUuid: " + serviceUuid);
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            // The branches are exclusive, so a service whose UUID contains fdda is searched only
            // for the fdd keys and is never checked against 180a, 180f or 180d.
            if (serviceUuid.contains("fdda")) {
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    String characteristicUuid = characteristic.getUuid().toString().toLowerCase();
                    // The first key that matches is taken, so a UUID that contains both fdd1 and
                    // fdd2 is stored only as fdd1.
                    if (characteristicUuid.contains("fdd1")) {
                        fdd1Characteristic = characteristic;
                    } else if (characteristicUuid.contains("fdd2")) {
                        fdd2Characteristic = characteristic;
                    } else if (characteristicUuid.contains("fdd3")) {
                        fdd3Characteristic = characteristic;
                    } else if (characteristicUuid.contains("fdd5")) {
                        fdd5Characteristic = characteristic;
                    } else if (characteristicUuid.contains("fdd6")) {
                        fdd6Characteristic = characteristic;
                    }
                }
            } else if (serviceUuid.contains("180a")) {
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    String characteristicUuid = characteristic.getUuid().toString().toLowerCase();
                    if (characteristicUuid.contains("2a28")) {
                        softwareRevisionCharacteristic = characteristic;
                    } else if (characteristicUuid.contains("2a29")) {
                        manufacturerNameCharacteristic = characteristic;

                    }
                }
            } else if (serviceUuid.contains("180f")) {
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    String characteristicUuid = characteristic.getUuid().toString().toLowerCase();
                    if (characteristicUuid.contains("2a19")) {
                        batteryLevelCharacteristic = characteristic;
                    }
                }
            } else if (serviceUuid.contains("180d")) {
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    String characteristicUuid = characteristic.getUuid().toString();
                    if (characteristicUuid.contains("2a37")) {
                        heartRateMeasurementCharacteristic = characteristic;
                    }
                }
            }
        }
    }

    public BluetoothGattCharacteristic getBatteryLevelCharacteristic() {
        return batteryLevelCharacteristic;
    }


    public BluetoothGattCharacteristic getSoftwareRevisionCharacteristic() {
        return softwareRevisionCharacteristic;
    }

    public BluetoothGattCharacteristic getFdd3Characteristic() {
        return fdd3Characteristic;
    }

    /** Returns the fdd3, battery level, fdd1, heart rate measurement and fdd6 characteristics. */
    public List<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        // The list always has exactly five entries in this order, and an entry is null where that
        // characteristic was not found, so callers must skip nulls before enabling anything.
        List<BluetoothGattCharacteristic> allCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        allCharacteristics.add(fdd3Characteristic);
        allCharacteristics.add(batteryLevelCharacteristic);
        allCharacteristics.add(fdd1Characteristic);
        allCharacteristics.add(heartRateMeasurementCharacteristic);
        allCharacteristics.add(fdd6Characteristic);

        return allCharacteristics;
    }

    public BluetoothGattCharacteristic getFdd5Characteristic() {
        return fdd5Characteristic;
    }

    public BluetoothGattCharacteristic getManufacturerNameCharacteristic() {
        return manufacturerNameCharacteristic;
    }

    public BluetoothGattCharacteristic getFdd1Characteristic() {
        return fdd1Characteristic;
    }

    public BluetoothGattCharacteristic getFdd6Characteristic() {
        return fdd6Characteristic;
    }

    public BluetoothGattCharacteristic getFdd2Characteristic() {
        return fdd2Characteristic;
    }

    /**
     * Reports whether the discovered services satisfy the required characteristic set.
     */
    public boolean isComplete() {
        // Only fdd1, fdd2 and fdd3 are required, and the registry still counts as complete when
        // any other characteristic is missing. For example, fdd1 and fdd3 found but fdd2 null
        // gives false.
        return !(fdd1Characteristic == null
                || fdd2Characteristic == null
                || fdd3Characteristic == null);
    }
}
