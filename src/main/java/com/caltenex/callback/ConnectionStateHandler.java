/*
 * Reacts to the protocol version reported by the device by recording it on the ConnectionManager
 * singleton and then choosing how the connection completes. For V1 the link counts as finished at
 * once: the manager is told it is a legacy connection and the listener gets STATE_CONNECTED. For
 * any other version no state is reported here; instead a type 5 queue item carrying 512 as two
 * bytes goes onto the shared BLE message queue.
 */
package com.caltenex.callback;

import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.queue.BleMessageQueueManage;
import com.caltenex.ble.conn.queue.QueueItem;
import com.caltenex.ble.conn.type.CRPProtocolVersion;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.connection.ConnectionManager;

public class ConnectionStateHandler implements OnProtocolVersionListener {

    private CRPBleConnectionStateListener connectionStateListener;

    public ConnectionStateHandler(CRPBleConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    @Override
    public void onProtocolVersion(CRPProtocolVersion protocolVersion) {
        ConnectionManager.getInstance().setProtocolVersion(protocolVersion);
        if (isNotVersionV1(protocolVersion)) {
            sendMaxPacketSize();
        } else {
            ConnectionManager.getInstance().onLegacyProtocolConnected();
            notifyConnected();
        }
    }

    private boolean isNotVersionV1(CRPProtocolVersion version) {
        return version != CRPProtocolVersion.V1;
    }

    private void notifyConnected() {
        // The listener may be null; the connected state is then dropped without notice.
        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStateChange(CRPBleConnectionStateListener.STATE_CONNECTED);
        }
    }

    private void sendMaxPacketSize() {
        // The 512 is turned into the two-byte payload by ByteUtils.int2twoBytes.
        byte[] command = ByteUtils.int2twoBytes(512);
        QueueItem queueItem = new QueueItem(5, command);
        BleMessageQueueManage.getInstance().insert(queueItem);
    }
}
