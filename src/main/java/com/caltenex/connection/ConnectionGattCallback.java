/*
 * Handles Android GATT callbacks for one device and drives setup in order: a connected event
 * resets state, records a generation id and starts delayed service discovery; accepted services
 * lead to a 512 MTU request; after the MTU answer or a 3 s timeout, notifications are enabled one
 * descriptor write at a time; only when that chain ends is STATE_CONNECTED reported. Callbacks are
 * matched against the gatt field, and GATT objects of replaced or closed connections go into
 * staleGatts so their late events are dropped. Most methods, and the main-thread MTU timeout task,
 * synchronize on this instance.
 */
package com.caltenex.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.caltenex.ble.conn.callback.CRPMtuChangeCallback;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPDeviceRssiListener;
import com.caltenex.ble.conn.proxy.BaseProxy;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.proxy.ReadProxy;
import com.caltenex.ble.conn.proxy.StepsProxy;
import com.caltenex.ble.conn.queue.BleMessageQueueManage;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.RecordingCommand;
import com.caltenex.command2.CommandResponseTimeoutManager;
import com.caltenex.gatt2.DeviceServiceDetector;
import com.caltenex.gatt.CharacteristicNotifier;
import com.caltenex.gatt.NotificationDispatcher;
import com.caltenex.upgrade.OtaUpgrader;
import com.caltenex.thread.MainThreadPoster;
import com.caltenex.transfer.FlashLogExporter;
import com.caltenex.transfer.RecordingTransfer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ConnectionGattCallback extends BluetoothGattCallback {


    private static final long SLEEP_INTERVAL_MS = 10;
    /**
     * If onMtuChanged has not answered the initial request within this time, mtuTimeoutTask falls
     * back to the default MTU and starts the notify chain anyway.
     */
    private static final long MTU_TIMEOUT_MS = 3000;
    /**
     * The BLE default ATT MTU, used whenever a connection resets or negotiation fails or times
     * out.
     */
    private static final int DEFAULT_MTU = 23;

    private CRPBleConnectionStateListener connectionStateListener;
    private CRPDeviceRssiListener rssiListener;
    private CRPMtuChangeCallback mtuChangeCallback;

    private CharacteristicNotifier characteristicNotifier;
    private StepsProxy stepsProxy;
    private NotificationDispatcher notificationDispatcher;

    private BluetoothGatt gatt;
    /**
     * True from resetConnection until acceptConnection runs or isCurrentGatt adopts a GATT; only
     * in that window may an unknown GATT become current.
     */
    private boolean connecting;
    /**
     * Set while the first MTU request is outstanding; onMtuChanged uses it to tell that answer
     * apart from MTU changes requested through the message queue.
     */
    private boolean initialMtuPending;
    /**
     * True while notifications are being enabled one characteristic at a time; it routes
     * descriptor writes to the chain instead of ReadProxy.
     */
    private boolean notifyPending;
    /**
     * Tracks whether mtuTimeoutTask is posted, so cancelMtuTimeout only touches the handler when
     * needed.
     */
    private boolean mtuTimeoutPending;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private int negotiatedMtu = DEFAULT_MTU;
    /**
     * Maps the current GATT to its generation id from CommandResponseTimeoutManager;
     * recordConnectionId keeps at most one entry, and lookups of absent GATTs yield 0.
     */
    private final Map<BluetoothGatt, Long> connectionIds = new HashMap<>();
    // GATT instances whose callbacks must be ignored from now on
    private final Set<BluetoothGatt> staleGatts =
            Collections.newSetFromMap(new WeakHashMap<BluetoothGatt, Boolean>());
    /**
     * Runs on the main looper MTU_TIMEOUT_MS after requestMtu returned true. It does nothing if
     * gatt was cleared or the answer already came; otherwise it treats the request as failed:
     * unblocks queued MTU requests, falls back to 23, drops buffered packet data and starts the
     * notify chain.
     */
    private final Runnable mtuTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ConnectionGattCallback.this) {
                mtuTimeoutPending = false;
                BluetoothGatt currentGatt = gatt;
                if (currentGatt == null || !initialMtuPending) {
                    return;
                }

                initialMtuPending = false;
                BleMessageQueueManage.getInstance().setQueuedMtuRequestsBlocked(false);
                ConnectionManager.getInstance().resetMtu();
                negotiatedMtu = DEFAULT_MTU;
                notificationDispatcher.resetPacketBuffer("mtu_timeout");

                BleLog.e("initial MTU negotiation timed out; continue safely with MTU " + DEFAULT_MTU);
                resubscribeNotify(currentGatt);
            }
        }
    };

    {
        // The helpers are created once per callback object and shared by every connection it
        // serves.
        characteristicNotifier = new CharacteristicNotifier();
        stepsProxy = new StepsProxy();
        notificationDispatcher = new NotificationDispatcher();
    }

    /**
     * Returns true for the current gatt. During the connecting window, with no gatt yet, the first
     * non-stale GATT to call back is adopted as current and the window closes, which covers a
     * connected event that beats connectGatt's return. Not synchronized itself; its caller holds
     * the lock.
     */
    private boolean isCurrentGatt(BluetoothGatt eventGatt) {
        if (eventGatt == null) {
            return false;
        }
        if (eventGatt == gatt) {
            return true;
        }
        if (connecting && gatt == null && !staleGatts.contains(eventGatt)) {
            gatt = eventGatt;
            connecting = false;
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the GATT has no recorded id.
     */
    private synchronized long removeConnectionId(BluetoothGatt eventGatt) {
        Long id = connectionIds.remove(eventGatt);
        return id == null ? 0L : id;
    }

    /**
     * Starts the initial MTU exchange for the current GATT. A false result or an exception from
     * requestMtu falls back to 23 at once and moves straight to the notify chain; a true result
     * posts the timeout instead.
     */
    private synchronized void requestInitialMtu(BluetoothGatt currentGatt) {
        if (currentGatt == null || currentGatt != gatt) {
            return;
        }

        notificationDispatcher.resetPacketBuffer("mtu_request");
        // Set before the request, so onMtuChanged, which waits for this lock, finds it set.
        initialMtuPending = true;
        boolean requested;
        try {
            requested = currentGatt.requestMtu(512);
        } catch (RuntimeException e) {
            BleLog.e("request initial MTU failed: " + e.getClass().getSimpleName());
            requested = false;
        }
        BleLog.i("request initial MTU before notify: requested=" + requested);

        if (!requested) {
            initialMtuPending = false;
            BleMessageQueueManage.getInstance().setQueuedMtuRequestsBlocked(false);
            ConnectionManager.getInstance().resetMtu();
            negotiatedMtu = DEFAULT_MTU;
            resubscribeNotify(currentGatt);
            return;
        }

        mtuTimeoutPending = true;
        MainThreadPoster.postDelayed(mtuTimeoutTask, MTU_TIMEOUT_MS);
    }

    /**
     * Skipped while a chain is already running, so one chain runs at a time. A true result from
     * enableNextNotify is taken as nothing left to enable, so setup completes without waiting for
     * a descriptor write.
     */
    private synchronized void resubscribeNotify(BluetoothGatt currentGatt) {
        if (currentGatt == null || currentGatt != gatt || notifyPending) {
            return;
        }

        notificationDispatcher.resetPacketBuffer("notify_resubscribe");
        notifyPending = true;
        if (characteristicNotifier.enableNextNotify(currentGatt)) {
            completeNotify(currentGatt);
        }
    }

    /**
     * Prepares for a new connectGatt: every GATT seen so far is marked stale, state is cleared,
     * the active connection id is zeroed and the response sequence advanced. connecting is set
     * last because resetState clears it.
     */
    synchronized void resetConnection() {
        if (gatt != null) {
            staleGatts.add(gatt);
        }
        staleGatts.addAll(connectionIds.keySet());
        resetState(true);
        notificationDispatcher.setActiveConnection(0L, "gatt_connecting");
        connectionIds.clear();
        CommandResponseTimeoutManager.getInstance().advanceSequence();
        ConnectionManager.getInstance().resetMtu();
        negotiatedMtu = DEFAULT_MTU;
        connecting = true;
        connectionState = BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Undoes setup for the current GATT only. Unlike closeGatt it leaves the response sequence and
     * the MTU callback as they are, and unlike a disconnect event it does not notify the listener.
     */
    synchronized void handleConnectFailed(BluetoothGatt failedGatt) {
        if (failedGatt == null || failedGatt != gatt) {
            return;
        }
        staleGatts.add(failedGatt);
        resetState(true);
        notificationDispatcher.setActiveConnection(0L, "gatt_connect_failed");
        connectionIds.clear();
        ConnectionManager.getInstance().resetMtu();
        negotiatedMtu = DEFAULT_MTU;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * No-op once the connecting window has closed, e.g. when isCurrentGatt already adopted the
     * GATT. The GATT is removed from staleGatts because prepareReconnect marks the same object
     * stale just before accepting it.
     */
    synchronized void acceptConnection(BluetoothGatt connectedGatt) {
        if (!connecting) {
            return;
        }
        connecting = false;
        if (connectedGatt == null) {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            return;
        }
        staleGatts.remove(connectedGatt);
        gatt = connectedGatt;
    }

    /**
     * Reuses an existing GATT: resetConnection marks it stale, then acceptConnection clears that
     * mark and makes it current, so its own callbacks are handled again.
     */
    synchronized void prepareReconnect(BluetoothGatt connectedGatt) {
        resetConnection();
        acceptConnection(connectedGatt);
    }

    /**
     * Not synchronized; isActiveGatt takes the lock briefly. The connection id and current
     * sequence are passed so the dispatcher can tag data from this connection. A RuntimeException
     * is logged and the packet buffer reset, so a half-assembled packet is not joined to the next
     * notification and the exception does not propagate out of the callback.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (!isActiveGatt(gatt)) {
            return;
        }
        long connectionId = getConnectionId(gatt);
        byte[] value = characteristic.getValue();
        BleLog.i("onCharacteristicChanged: connectionId=" + connectionId
                + ", characteristic=" + characteristic.getUuid()
                + ", negotiatedMtu=" + negotiatedMtu
                + ", notificationLength=" + (value == null ? 0 : value.length));
        try {
            notificationDispatcher.handleNotificationWithIds(characteristic, connectionId,
                    CommandResponseTimeoutManager.getInstance().getSequence());
        } catch (RuntimeException e) {
            notificationDispatcher.resetPacketBuffer("gatt_callback_exception");
            BleLog.e("onCharacteristicChanged isolated exception: connectionId=" + connectionId
                    + ", characteristic=" + characteristic.getUuid()
                    + ", negotiatedMtu=" + negotiatedMtu
                    + ", notificationLength=" + (value == null ? 0 : value.length)
                    + ", error=" + e.getClass().getSimpleName());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (!isActiveGatt(gatt)) {
            return;
        }
        BleLog.i("onCharacteristicRead: " + characteristic.getUuid().toString());
        BleLog.i("onCharacteristicRead: " + ByteUtils.byte2hex(characteristic.getValue()));
        // Reads from the active GATT are passed to the steps proxy's changed-value handler.
        stepsProxy.onCharacteristicChanged(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (!isActiveGatt(gatt)) {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        BleLog.i("onCharacteristicWrite: " + uuid);
        BleLog.i("onCharacteristicWrite: " + ByteUtils.byte2hex(characteristic.getValue()));

        if (uuid.contains("")) {
            try {
                Thread.sleep(SLEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Reports the finished write to the write proxy for every write on the active GATT.
        BleWriteCharacteristicProxy.getInstance().onCharacteristicWrite();
    }

    @Override
    public synchronized void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        handleConnectionStateChange(gatt, status, newState);
    }


    /**
     * During the notify chain, a failed descriptor write disconnects; a successful one removes
     * that characteristic and enables the next, completing setup when none are left. Outside the
     * chain, writes go to ReadProxy only after setup completed; others are dropped.
     */
    @Override
    public synchronized void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (gatt != this.gatt) {
            BleLog.i("ignore stale GATT descriptor callback");
            return;
        }
        BleLog.i("onDescriptorWrite: " + descriptor.getCharacteristic().getUuid().toString());
        BleLog.i("onDescriptorWrite: " + ByteUtils.byte2hex(descriptor.getValue()));
        BleLog.i("onDescriptorWrite: " + characteristicNotifier.isCompleted());

        if (notifyPending) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notificationDispatcher.resetPacketBuffer("notify_descriptor_failed");
                BleLog.e("initial notify descriptor failed: status=" + status);
                BaseProxy.disconnect();
                return;
            }
            characteristicNotifier.removeCharacteristic(descriptor.getCharacteristic());
            if (characteristicNotifier.enableNextNotify(gatt)) {
                completeNotify(gatt);
            }
        } else if (characteristicNotifier.isCompleted()) {
            ReadProxy.getInstance().onDescriptorWrite(descriptor);
        }
    }

    /**
     * The first answer after requestInitialMtu unblocks queued MTU requests, cancels the timeout,
     * sets the MTU and resumes setup with the notify chain. Any later answer, including one
     * arriving after the timeout, completes a queued MTU message only if the queue marked one
     * pending.
     */
    @Override
    public synchronized void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (gatt != this.gatt) {
            BleLog.i("ignore stale GATT MTU callback");
            return;
        }
        BleLog.i("" + mtu + ", status=" + status);

        if (gatt == this.gatt && initialMtuPending) {
            initialMtuPending = false;
            BleMessageQueueManage.getInstance().setQueuedMtuRequestsBlocked(false);
            cancelMtuTimeout();
            // E.g. success with 247 gives negotiatedMtu 247; a failure, or a value below 23,
            // resets to 23.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu >= DEFAULT_MTU) {
                negotiatedMtu = mtu;
                ConnectionManager.getInstance().setMtu(mtu);
            } else {
                negotiatedMtu = DEFAULT_MTU;
                ConnectionManager.getInstance().resetMtu();
            }
            notificationDispatcher.resetPacketBuffer("initial_mtu_changed");
            resubscribeNotify(gatt);
            notifyMtuChanged(negotiatedMtu);
            return;
        }

        BleMessageQueueManage mtuQueueManage = BleMessageQueueManage.getInstance();
        if (mtuQueueManage.consumeMtuRequestPending()) {
            mtuQueueManage.messageHandleComplete();
        } else {
            BleLog.i("ignore unsolicited or late MTU callback for command queue");
        }
        // Outside the initial exchange a failed change keeps the previous MTU rather than
        // resetting it; e.g. with 247 in place, a failed request leaves 247.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu >= DEFAULT_MTU) {
            negotiatedMtu = mtu;
            ConnectionManager.getInstance().setMtu(mtu);
        }
        notificationDispatcher.resetPacketBuffer("mtu_changed");

        notifyMtuChanged(negotiatedMtu);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (!isActiveGatt(gatt)) {
            return;
        }
        // Read once into a local so a concurrent setRssiListener(null) between the check and the
        // call cannot cause a NullPointerException.
        CRPDeviceRssiListener listener = rssiListener;
        if (null != listener) {
            listener.onDeviceRssi(rssi);
        }
    }

    /**
     * Setup continues only if the detector accepts the services; otherwise no MTU request or
     * notify chain follows and STATE_CONNECTED is not reported for this GATT.
     */
    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (gatt != this.gatt) {
            BleLog.i("ignore stale GATT services callback");
            return;
        }

        DeviceServiceDetector deviceServiceDetector = DeviceServiceDetector.getInstance();
        if (deviceServiceDetector.checkDeviceServices(gatt.getServices())) {
            List<BluetoothGattCharacteristic> notifyCharacteristics = deviceServiceDetector.getCharacteristicRegistry().getNotifyCharacteristics();
            characteristicNotifier.setCharacteristics(notifyCharacteristics);

            requestInitialMtu(gatt);
        }
    }

    private synchronized long getConnectionId(BluetoothGatt eventGatt) {
        Long id = connectionIds.get(eventGatt);
        return id == null ? 0L : id;
    }

    /**
     * Ends the chain once: marks the notifier completed, tells the OTA upgrader, queues a
     * storage-exists query and reports STATE_CONNECTED, the only place this class reports that
     * state.
     */
    private synchronized void completeNotify(BluetoothGatt currentGatt) {
        if (currentGatt == null || currentGatt != gatt || !notifyPending) {
            return;
        }
        notifyPending = false;
        characteristicNotifier.setCompleted(true);
        BleLog.i("STATE_CONNECTED: mtu=" + negotiatedMtu + ", notifyCompleted=true");
        OtaUpgrader.getInstance().onConnected();
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(RecordingCommand.buildStorageExistQueryCmd());
        notifyConnectionState(BluetoothProfile.STATE_CONNECTED);
    }


    private void resetMessageQueue() {
        BleMessageQueueManage.getInstance().reset();
        BleMessageQueueManage.getInstance().clear();
    }

    public StepsProxy getStepsProxy() {
        return stepsProxy;
    }

    /**
     * Only connected and disconnected states are handled; others are just logged. Both paths first
     * check isCurrentGatt, so events from stale GATTs are ignored.
     */
    synchronized void handleConnectionStateChange(final BluetoothGatt changedGatt, final int status, final int newState) {
        BleLog.i("BleGattCallback：onConnectionStateChange \nstatus: " + status + "\nnewState: " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!isCurrentGatt(changedGatt)) {
                BleLog.i("ignore stale GATT connected callback");
                return;
            }
            // Queued MTU requests stay blocked until the initial MTU exchange ends;
            // resetState(false) below keeps this block.
            BleMessageQueueManage.getInstance().setQueuedMtuRequestsBlocked(true);
            resetState(false);
            notificationDispatcher.setActiveConnection(0L, "gatt_replaced");
            // resetState nulled gatt, so it is set again here; later steps such as
            // requestInitialMtu require it.
            this.gatt = changedGatt;
            negotiatedMtu = DEFAULT_MTU;
            ConnectionManager.getInstance().resetMtu();
            resetMessageQueue();

            long connectionId = recordConnectionId(changedGatt);
            notificationDispatcher.setActiveConnection(connectionId, "gatt_connected");
            BleWriteCharacteristicProxy.getInstance().setWriteCmdCount(0);
            // Discovery is only scheduled here; onServicesDiscovered continues setup.
            DeviceServiceDetector.getInstance().discoverServicesDelayed(changedGatt);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!isCurrentGatt(changedGatt)) {
                BleLog.i("ignore stale GATT disconnect callback");
                return;
            }
            // Marked stale so any further callbacks from this GATT are dropped.
            staleGatts.add(changedGatt);
            resetState(true);
            notificationDispatcher.setActiveConnection(0L, "gatt_disconnected");
            long connectionId = removeConnectionId(changedGatt);
            // Id 0 means none was recorded, so there is no generation to acknowledge.
            if (connectionId != 0L) {
                CommandResponseTimeoutManager.getInstance().acknowledgeGeneration(connectionId);
            }
            notificationDispatcher.clearDailyTrainingCache();
            notificationDispatcher.clearAllPendingActionDetails();
            stopTransfers();
            notificationDispatcher.resetRecordingStrategy();

            ConnectionManager.getInstance().resetMtu();
            negotiatedMtu = DEFAULT_MTU;
            // The listener hears DISCONNECTED after the caches and transfers are cleared, and the
            // MTU callback is dropped afterwards.
            notifyConnectionState(newState);

            clearMtuCallback();
        }
    }


    /**
     * Tears down like resetConnection but leaves connecting false and the state DISCONNECTED, so
     * no GATT can be adopted until the next resetConnection, and clears the MTU callback. The
     * connection listener is not notified.
     */
    synchronized void closeGatt() {
        if (gatt != null) {
            staleGatts.add(gatt);
        }
        staleGatts.addAll(connectionIds.keySet());
        resetState(true);
        notificationDispatcher.setActiveConnection(0L, "gatt_close");
        connectionIds.clear();
        CommandResponseTimeoutManager.getInstance().advanceSequence();
        ConnectionManager.getInstance().resetMtu();
        negotiatedMtu = DEFAULT_MTU;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;

        clearMtuCallback();
    }



    private void clearMtuCallback() {
        setMtuChangeCallback(null);
    }

    void stopTransfers() {
        FlashLogExporter.getInstance().cancel();
        RecordingTransfer.getInstance().release();
    }


    /**
     * Unlike isCurrentGatt this never adopts a GATT, so data callbacks during the connecting
     * window are dropped.
     */
    private synchronized boolean isActiveGatt(BluetoothGatt eventGatt) {
        return eventGatt != null && eventGatt == gatt;
    }

    /**
     * Stores the state first so setConnectionStateListener can replay it to a listener added
     * later.
     */
    private void notifyConnectionState(int newState) {
        connectionState = newState;
        CRPBleConnectionStateListener listener = connectionStateListener;
        if (null != listener) {
            listener.onConnectionStateChange(newState);
        }
    }


    public NotificationDispatcher getNotificationDispatcher() {
        return notificationDispatcher;
    }


    private void notifyMtuChanged(int mtu) {
        CRPMtuChangeCallback callback = mtuChangeCallback;
        if (null != callback) {
            callback.onMtuChange(mtu);
        }
    }

    /**
     * Clears per-connection flags and always nulls gatt. With clearQueue false the queued MTU
     * block is left in place for the connected path, which has just set it.
     */
    private synchronized void resetState(boolean clearQueue) {
        cancelMtuTimeout();
        connecting = false;
        initialMtuPending = false;
        notifyPending = false;

        if (clearQueue) {
            BleMessageQueueManage.getInstance().setQueuedMtuRequestsBlocked(false);
        }
        gatt = null;
    }

    private void cancelMtuTimeout() {
        if (mtuTimeoutPending) {
            MainThreadPoster.removeCallbacks(mtuTimeoutTask);
            mtuTimeoutPending = false;
        }
    }

    public void setRssiListener(CRPDeviceRssiListener rssiListener) {
        this.rssiListener = rssiListener;
    }

    public void setMtuChangeCallback(CRPMtuChangeCallback mtuChangeCallback) {
        this.mtuChangeCallback = mtuChangeCallback;
    }

    /**
     * Each connection gets a fresh generation id; clearing first keeps only the current GATT
     * mapped.
     */
    private synchronized long recordConnectionId(BluetoothGatt currentGatt) {
        long generationId = CommandResponseTimeoutManager.getInstance().advanceGeneration();
        connectionIds.clear();
        connectionIds.put(currentGatt, generationId);
        return generationId;
    }

    /**
     * The new listener immediately receives the last known state, e.g. STATE_CONNECTING right
     * after resetConnection.
     */
    public synchronized void setConnectionStateListener(CRPBleConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStateChange(connectionState);
        }
    }
}
