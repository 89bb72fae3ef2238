/*
 * Reads step data and device info over GATT through the shared BLE message queue. The request
 * methods queue one-byte commands: 0x10 steps, 0x11 software revision, 0x12 battery and 0x13
 * manufacturer name. readMeasurement maps the same ids to characteristics and starts a GATT read.
 * The reply reaches onCharacteristicChanged, which releases the queue and routes the value by UUID
 * to the steps listener, the battery notifier or the protocol version manager.
 */
package com.caltenex.ble.conn.proxy;

import android.bluetooth.BluetoothGattCharacteristic;

import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.listener.CRPStepsChangeListener;
import com.caltenex.ble.conn.queue.BleMessageQueueManage;
import com.caltenex.ble.conn.queue.QueueItem;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.battery.BatteryNotifier;
import com.caltenex.connection.ConnectionManager;
import com.caltenex.parser.StepsParser;
import com.caltenex.callback.ProtocolVersionManager;
import com.caltenex.gatt2.CharacteristicRegistry;

public class StepsProxy extends BaseProxy {

    /**
     * Set through setStepsListener; while it is null, step replies are dropped without being
     * parsed.
     */
    private CRPStepsChangeListener stepsListener;

    public void readMeasurement(int commandId) {
        BluetoothGattCharacteristic characteristic = null;

        CharacteristicRegistry deviceServices = getDeviceServices();
        if (deviceServices == null) {
            BleMessageQueueManage.getInstance().messageHandleComplete();
            return;
        }

        // Unknown ids release the queue here. Known ids whose characteristic the device lacks are
        // released in readCharacteristic.
        switch (commandId) {
            case 0x10:
                characteristic = deviceServices.getFdd1Characteristic();
                break;
            case 0x12:
                characteristic = deviceServices.getBatteryLevelCharacteristic();
                break;
            case 0x11:
                characteristic = deviceServices.getSoftwareRevisionCharacteristic();
                break;
            case 0x13:
                characteristic = deviceServices.getManufacturerNameCharacteristic();
                break;
            default:
                BleMessageQueueManage.getInstance().messageHandleComplete();
                return;
        }
        readCharacteristic(characteristic);
    }

    /**
     * 19 is 0x13, which readMeasurement maps to the manufacturer name characteristic.
     */
    public void requestManufacturerName() {
        enqueueCommand((byte) 19);
    }

    /**
     * 17 is 0x11, which readMeasurement maps to the software revision characteristic.
     */
    public void requestSoftwareRevision() {
        enqueueCommand((byte) 17);
    }

    /**
     * 16 is 0x10, which readMeasurement maps to the fdd1 steps characteristic.
     */
    public void requestCurrentSteps() {
        enqueueCommand((byte) 16);
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            BleMessageQueueManage.getInstance().messageHandleComplete();
            return;
        }

        // A successful start does not release the queue; it stays held until
        // onCharacteristicChanged receives the reply. A rejected read disconnects without
        // releasing it.
        boolean result = ConnectionManager.getInstance().getBluetoothGatt().readCharacteristic(characteristic);
        BleLog.d("readCharacteristic: " + result);
        if (!result) {
            disconnect();
        }
    }

    private void dispatchCurrentSteps(byte[] valueArray) {
        if (stepsListener != null) {
            CRPStepsInfo stepsData = StepsParser.parseStepsInfo(valueArray);
            stepsListener.onCurrentSteps(stepsData);
        }
    }

    private void onManufacturerName(byte[] value) {
        // Decodes the bytes with the platform default charset and passes the text on as the
        // protocol version.
        String manufacturerName = new String(value);
        ProtocolVersionManager.getInstance().onVersionReceived(manufacturerName);
    }

    /**
     * 18 is 0x12, which readMeasurement maps to the battery level characteristic.
     */
    public void requestBatteryLevel() {
        enqueueCommand((byte) 18);
    }

    /**
     * Queues a one-byte command in a QueueItem of type 3. For example, requestCurrentSteps sends
     * {0x10}, matching the 0x10 case in readMeasurement.
     */
    private void enqueueCommand(byte command) {
        byte[] commandValue = new byte[1];
        commandValue[0] = command;
        QueueItem queueItem = new QueueItem(3, commandValue);
        BleMessageQueueManage.getInstance().insert(queueItem);
    }


    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // The queue is released before the value is checked, so an empty reply or an unmatched
        // UUID still frees it for the next command.
        BleMessageQueueManage.getInstance().messageHandleComplete();

        final byte[] value = characteristic.getValue();
        if (ByteUtils.isEmpty(value)) {
            return;
        }

        // Matching is by substring of the full UUID text. For example, 2a19 appears inside the
        // 16-bit battery level UUID expanded to 128 bits.
        final String uuidString = characteristic.getUuid().toString();
        if (uuidString.contains("2a28")) {

        } else if (uuidString.contains("2a19")) {
            onBatteryLevel(value);
        } else if (uuidString.contains("fdd1")) {
            dispatchCurrentSteps(value);
        } else if (uuidString.contains("2a24")) {

        } else if (uuidString.contains("2a29")) {
            onManufacturerName(value);
        }
    }

    private void onBatteryLevel(byte[] value) {
        // Only the first byte is used; the empty check above guarantees that it exists.
        int batteryLevel = ByteUtils.byte2int(value[0]);
        BatteryNotifier.getInstance().notifyBattery(batteryLevel);
    }

    /**
     * Replaces any earlier listener; passing null stops step callbacks.
     */
    public void setStepsListener(CRPStepsChangeListener stepsListener) {
        this.stepsListener = stepsListener;
    }

}
