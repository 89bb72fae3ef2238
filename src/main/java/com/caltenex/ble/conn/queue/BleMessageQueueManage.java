package com.caltenex.ble.conn.queue;

import android.bluetooth.BluetoothGatt;

import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.proxy.ReadProxy;
import com.caltenex.ble.conn.proxy.StepsProxy;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.connection.ConnectionManager;

/**
 * Runs the messages of the shared MessageQueue one at a time: type 3 reads through StepsProxy,
 * type 4 through ReadProxy, type 5 requests an MTU and every other type is a command write. The
 * handler of a message calls messageHandleComplete when it is done, which starts the next one.
 */
public class BleMessageQueueManage {

    private final MessageQueue messageQueue = new MessageQueue();
    private StepsProxy stepsProxy;
    private boolean busy;
    private boolean mtuRequestsBlocked;
    private boolean mtuRequestPending;
    private QueueItem heldMtuRequest;

    private BleMessageQueueManage() {
    }

    private static class InstanceHolder {
        private static final BleMessageQueueManage INSTANCE = new BleMessageQueueManage();
    }

    public static BleMessageQueueManage getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void setCharacteristicRead(StepsProxy stepsProxy) {
        this.stepsProxy = stepsProxy;
    }

    public void insert(QueueItem item) {
        messageQueue.enqueue(item);
        handleNext();
    }

    public void messageHandleComplete() {
        synchronized (this) {
            busy = false;
        }
        handleNext();
    }

    /**
     * Forgets the message in flight, so the next insert starts at once.
     */
    public synchronized void reset() {
        busy = false;
        mtuRequestPending = false;
        heldMtuRequest = null;
    }

    /**
     * Drops the waiting messages; their write callbacks hear of the failure.
     */
    public void clear() {
        messageQueue.completeAll();
    }

    /**
     * While the connection negotiates its own MTU, a queued MTU request waits and the other
     * messages go on.
     */
    public void setQueuedMtuRequestsBlocked(boolean blocked) {
        QueueItem released = null;
        synchronized (this) {
            mtuRequestsBlocked = blocked;
            if (!blocked && heldMtuRequest != null) {
                released = heldMtuRequest;
                heldMtuRequest = null;
            }
        }
        if (released != null) {
            insert(released);
        }
    }

    public synchronized boolean consumeMtuRequestPending() {
        boolean pending = mtuRequestPending;
        mtuRequestPending = false;
        return pending;
    }

    private void handleNext() {
        QueueItem item;
        StepsProxy proxy;
        synchronized (this) {
            if (busy) {
                return;
            }
            item = messageQueue.dequeue();
            while (item != null && item.getType() == QueueItem.TYPE_5 && mtuRequestsBlocked) {
                heldMtuRequest = item;
                item = messageQueue.dequeue();
            }
            if (item == null) {
                return;
            }
            busy = true;
            proxy = stepsProxy;
            if (item.getType() == QueueItem.TYPE_5) {
                mtuRequestPending = true;
            }
        }

        byte[] data = item.getData();
        switch (item.getType()) {
            case QueueItem.TYPE_3:
                if (proxy == null) {
                    messageHandleComplete();
                } else {
                    proxy.readMeasurement(data[0]);
                }
                break;
            case QueueItem.TYPE_4:
                ReadProxy.getInstance().readCharacteristic(data[0]);
                break;
            case QueueItem.TYPE_5:
                requestMtu(ByteUtils.twoBytes2int(data[1], data[0]));
                break;
            default:
                BleWriteCharacteristicProxy.getInstance().write(item);
                break;
        }
    }

    private void requestMtu(int mtu) {
        BluetoothGatt gatt = ConnectionManager.getInstance().getBluetoothGatt();
        boolean requested = gatt != null && gatt.requestMtu(mtu);
        BleLog.d("requestMtu " + mtu + ": " + requested);
        if (!requested) {
            consumeMtuRequestPending();
            messageHandleComplete();
        }
    }
}
