/*
 * Singleton between command builders and the GATT write: each insert method wraps a frame in a
 * QueueItem whose type is chosen by the method, and the queue manager calls write for one item at
 * a time. The fields currentItem, currentRequest and writtenLength describe the item in flight and
 * are read and changed only under the instance lock. A write ends either in onCharacteristicWrite,
 * which arms the reply timeout, fires the item callback and shutdown or remote-control callbacks
 * and releases the queue, or in finishWithFailure, which cancels the timeout and reports
 * onFailure.
 */
package com.caltenex.ble.conn.proxy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.caltenex.ble.conn.callback.CRPRemoteControlStateCallback;
import com.caltenex.ble.conn.callback.CRPShutDownCallback;
import com.caltenex.ble.conn.queue.BleMessageQueueManage;
import com.caltenex.ble.conn.queue.QueueItem;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command2.CommandRequest;
import com.caltenex.command2.CommandResponseTimeoutManager;
import com.caltenex.connection.ConnectionManager;
import com.caltenex.gatt2.CharacteristicRegistry;

import java.util.Arrays;

/**
 * Puts command frames into the shared message queue and, when the queue hands one over, writes it
 * to the fdd2 characteristic in chunks of the negotiated MTU. The next chunk, and then the next
 * queued message, starts on onCharacteristicWrite.
 */
public class BleWriteCharacteristicProxy extends BaseProxy {

    /**
     * Item being written, null when idle; compared by identity so calls for an item that is no
     * longer current do nothing.
     */
    private QueueItem currentItem;
    /**
     * Stamped request for currentItem, handed to the timeout manager once the last chunk is
     * acknowledged; null when no reply is expected.
     */
    private CommandRequest currentRequest;
    /**
     * Number of bytes of currentItem already handed to the characteristic, which is also the
     * offset of the next chunk.
     */
    private int writtenLength;
    /**
     * Counts fully written items; raised only in onCharacteristicWrite and overwritten through
     * setWriteCmdCount.
     */
    private int writeCmdCount;

    private CRPRemoteControlStateCallback remoteControlStateCallback;
    private CRPShutDownCallback shutDownCallback;

    private BleWriteCharacteristicProxy() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final BleWriteCharacteristicProxy INSTANCE = new BleWriteCharacteristicProxy();
    }

    public static BleWriteCharacteristicProxy getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Plain command of type TYPE_0, with no reply tracking and no callback.
     */
    public void insertBleMessage(byte[] command) {
        insert(new QueueItem(QueueItem.TYPE_0, command));
    }

    public void insertBleMessage(byte[] command, QueueItem.WriteCallback callback) {
        insert(new QueueItem(QueueItem.TYPE_0, command, null, callback));
    }

    /**
     * TYPE_2 item carrying a CommandRequest, so write registers it with the timeout manager.
     */
    public void insertResponseCommandMessage(byte[] command, CommandRequest request) {
        insert(new QueueItem(QueueItem.TYPE_2, command, request));
    }

    /**
     * PRIORITY_HIGH is passed as the item type, which is how MessageQueue tells these frames
     * apart.
     */
    public void insertNotificationMessage(byte[] command) {
        insert(new QueueItem(QueueItem.PRIORITY_HIGH, command));
    }

    public void insertResponseNotificationMessage(byte[] command, CommandRequest request) {
        insert(new QueueItem(QueueItem.PRIORITY_HIGH, command, request));
    }

    public void insertShutterMessage(byte[] command) {
        insert(new QueueItem(QueueItem.PRIORITY_COMMON, command));
    }

    private void insert(QueueItem item) {
        // Builders return null for input they cannot encode; such commands are not sent.
        if (ByteUtils.isEmpty(item.getData())) {
            BleLog.e("skip empty command");
            return;
        }
        BleMessageQueueManage.getInstance().insert(item);
    }

    /**
     * Called by the queue for each message it hands over. A command that expects a reply is
     * registered as pending before its first byte is written, so the reply cannot arrive first.
     */
    public void write(QueueItem item) {
        // Only items with an extra expect a reply; for the others request stays null and all
        // timeout steps are skipped.
        CommandRequest request = null;
        if (item.getExtra() != null) {
            CommandResponseTimeoutManager timeoutManager = CommandResponseTimeoutManager.getInstance();
            request = timeoutManager.stampCommand(item.getExtra());
            timeoutManager.prepareCommand(request);
        }
        // Set under the lock because onCharacteristicWrite and finishWithFailure read these fields
        // from other calls.
        synchronized (this) {
            currentItem = item;
            currentRequest = request;
            writtenLength = 0;
        }
        writeNextChunk(item);
    }

    private void writeNextChunk(QueueItem item) {
        CharacteristicRegistry deviceServices = getDeviceServices();
        BluetoothGattCharacteristic characteristic =
                deviceServices == null ? null : deviceServices.getFdd2Characteristic();
        BluetoothGatt gatt = ConnectionManager.getInstance().getBluetoothGatt();
        // Without a characteristic or GATT the item fails without disconnecting, and the queue is
        // released at once so later messages still run.
        if (characteristic == null || gatt == null) {
            finishWithFailure(item, false);
            BleMessageQueueManage.getInstance().messageHandleComplete();
            return;
        }
        byte[] chunk;
        synchronized (this) {
            // Another item has replaced or cleared this one, for example after finishWithFailure,
            // so this chunk is stale and is not written.
            if (currentItem != item) {
                return;
            }
            byte[] data = item.getData();
            // Chunk size is the MTU value from ConnectionManager. Example: a 50-byte frame with
            // MTU 20 gives chunks 0–20, 20–40 and 40–50, three writes each started by the previous
            // acknowledgement.
            int end = Math.min(data.length, writtenLength + ConnectionManager.getInstance().getMtu());
            chunk = Arrays.copyOfRange(data, writtenLength, end);
            writtenLength = end;
        }
        characteristic.setValue(chunk);
        boolean result = gatt.writeCharacteristic(characteristic);
        BleLog.d("writeCharacteristic: " + result);
        if (!result) {
            // Same policy as the read proxies: a request that cannot start drops the connection.
            finishWithFailure(item, true);
        }
    }

    private void finishWithFailure(QueueItem item, boolean disconnect) {
        CommandRequest request;
        synchronized (this) {
            // The identity check makes the failure path run at most once per item; a later call
            // for the same or an older item returns here.
            if (currentItem != item) {
                return;
            }
            request = currentRequest;
            currentItem = null;
            currentRequest = null;
        }
        // request is null here when the item carried no extra.
        CommandResponseTimeoutManager.getInstance().cancelTimeout(request);
        if (item.getCallback() != null) {
            item.getCallback().onFailure();
        }
        if (disconnect) {
            disconnect();
        }
    }

    /**
     * Runs once per acknowledged chunk: if bytes remain the next chunk is written, otherwise the
     * item is finished. Example: 45 bytes with MTU 20, acks after 20 and 40 continue, the ack
     * after 45 completes.
     */
    public void onCharacteristicWrite() {
        QueueItem item;
        CommandRequest request = null;
        boolean more;
        synchronized (this) {
            item = currentItem;
            if (item == null) {
                return;
            }
            // Decided under the same lock that clears currentItem, so only one caller can finish
            // the item.
            more = writtenLength < item.getData().length;
            if (!more) {
                request = currentRequest;
                currentItem = null;
                currentRequest = null;
                writeCmdCount++;
            }
        }
        if (more) {
            writeNextChunk(item);
            return;
        }
        // The timeout starts only after the last chunk is acknowledged, so time spent writing
        // chunks does not count against the reply.
        if (request != null) {
            CommandResponseTimeoutManager.getInstance().startTimeout(request);
        }
        if (item.getCallback() != null) {
            item.getCallback().onSuccess();
        }
        notifyWritten(item.getData());
        // Releasing the queue last means the item callback and notifyWritten run before the next
        // message starts writing.
        BleMessageQueueManage.getInstance().messageHandleComplete();
    }

    /**
     * Reads bytes 4 and 5 of the sent frame as group and id; frames shorter than 6 bytes fire
     * nothing.
     */
    private void notifyWritten(byte[] data) {
        if (data.length < 6) {
            return;
        }
        int group = data[4];
        int id = data[5];
        // Group 0x03 id 0x01 fires the shutdown callback; group 0x01 id 0x23 reports
        // remote-control state, open only when byte 6 exists and equals 1.
        if (group == 0x03 && id == 0x01 && shutDownCallback != null) {
            shutDownCallback.onShutDown();
        } else if (group == 0x01 && id == 0x23 && remoteControlStateCallback != null) {
            remoteControlStateCallback.onRemoteControlState(data.length > 6 && data[6] == 1);
        }
    }

    public void setRemoteControlStateCallback(CRPRemoteControlStateCallback callback) {
        this.remoteControlStateCallback = callback;
    }

    public void setShutDownCallback(CRPShutDownCallback callback) {
        this.shutDownCallback = callback;
    }

    /**
     * Synchronized like the increment in onCharacteristicWrite, so a reset cannot interleave with
     * counting.
     */
    public synchronized void setWriteCmdCount(int writeCmdCount) {
        this.writeCmdCount = writeCmdCount;
    }
}
