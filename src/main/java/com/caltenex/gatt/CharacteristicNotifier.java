/*
 * Enables notifications on a queue of GATT characteristics, one characteristic per call.
 * setCharacteristics installs the caller's own list, removes nulls from it in place and clears the
 * completed flag. enableNextNotify then drops leading characteristics that cannot notify and
 * starts the descriptor write for the first one that can. That characteristic stays at the head
 * until removeCharacteristic takes it out, after which enableNextNotify can move on. The static
 * enableNotification does the actual work and calls disconnect() when setting the notification or
 * writing the descriptor fails.
 */
package com.caltenex.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.caltenex.ble.conn.proxy.BaseProxy;
import com.caltenex.ble.log.BleLog;
import com.caltenex.constants.BleConstants;

import java.util.Collections;
import java.util.List;

public class CharacteristicNotifier extends BaseProxy {

    private boolean completed = false;

    private List<BluetoothGattCharacteristic> characteristics;

    public void setCharacteristics(List<BluetoothGattCharacteristic> characteristics) {
        this.characteristics = characteristics;
        characteristics.removeAll(Collections.singleton(null));

        completed = false;
    }

    /**
     * Requires setCharacteristics first. Returns true only when the list ends empty and no write
     * failed. An empty list gives true, while a call that starts a write leaves its characteristic
     * queued and so returns false.
     */
    public boolean enableNextNotify(BluetoothGatt gatt) {
        boolean result = true;
        while (!characteristics.isEmpty()) {
            BluetoothGattCharacteristic characteristic = characteristics.get(0);
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                BleLog.d("enableNotifyCharacteristic: " + characteristic.getUuid());
                result = enableNotification(gatt, characteristic);
                break;
            } else {
                BleLog.d("enableNotifyCharacteristic skip: " + characteristic.getUuid());
                characteristics.remove(0);
            }
        }
        return result && characteristics.isEmpty();
    }

    public void removeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristics != null) {
            characteristics.remove(characteristic);
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public static boolean enableNotification(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic) {
        boolean result = false;

        if (gatt == null || characteristic == null) return false;
        // Null arguments or a missing notify property return false without disconnecting; only the
        // failures below lead to disconnect().
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0) {
            return false;
        }

        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor clientConfig =
                    characteristic.getDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                result = gatt.writeDescriptor(clientConfig);
            }
        }

        if (!result) {
            disconnect();
        }
        return result;
    }
}
