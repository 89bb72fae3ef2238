/*
 * Singleton that turns a queued read command into a notification request on the matching
 * characteristic. Command 0x20 maps to battery level. Any other id, or a device without services
 * or without that characteristic, releases the message queue at once. Once notification is
 * requested, the queue stays held until onDescriptorWrite reports the descriptor write. A rejected
 * request disconnects instead.
 */
package com.caltenex.ble.conn.proxy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.caltenex.ble.conn.queue.BleMessageQueueManage;
import com.caltenex.connection.ConnectionManager;
import com.caltenex.gatt.CharacteristicNotifier;
import com.caltenex.gatt2.CharacteristicRegistry;

public class ReadProxy extends BaseProxy {

    public static ReadProxy getInstance() {
        return InstanceHolder.instance;
    }

    private ReadProxy() {
    }

    public void readCharacteristic(int commandId) {
        BluetoothGattCharacteristic characteristic = null;

        CharacteristicRegistry deviceServices = getDeviceServices();
        if (deviceServices == null) {
            BleMessageQueueManage.getInstance().messageHandleComplete();
            return;
        }

        switch (commandId) {
            case 0x20:
                characteristic = deviceServices.getBatteryLevelCharacteristic();
                break;
            default:
                break;
        }

        if (characteristic == null) {
            BleMessageQueueManage.getInstance().messageHandleComplete();
            return;
        }

        BluetoothGatt gatt = ConnectionManager.getInstance().getBluetoothGatt();
        boolean result = CharacteristicNotifier.enableNotification(gatt, characteristic);
        if (!result) {
            disconnect();
        }
    }


    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        BleMessageQueueManage.getInstance().messageHandleComplete();

    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        private static ReadProxy instance = new ReadProxy();
    }

}
