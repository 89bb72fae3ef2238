/*
 * Tracks two flags for a heartbeat exchange: running gates whether responses are written, and
 * online records reachability. start sets both and stop clears both. markOffline clears only
 * online and logs once per transition, and online begins true even before start.
 */
package com.caltenex.recording;

import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.log.BleLog;

public class HeartbeatController {

    private static final String LOG_TAG = "Heartbeat";

    private boolean online = true;
    private boolean running = false;

    public boolean isOnline() {
        return online;
    }

    public void markOffline() {
        if (online) {
            online = false;
            BleLog.d(LOG_TAG + " markOffline");
        }
    }

    /**
     * 发送心跳响应，仅在 start 之后、stop 之前生效。
     */
    public void sendHeartbeatResponse() {
        if (!running) {
            return;
        }

        // The header reads as a 7-byte frame (type byte 0x10, length byte 0x07), matching the
        // array size, so FrameAssembler.isValidFrameStart would accept it.
        byte[] response = new byte[]{
                (byte) 0xFD, (byte) 0xDA,
                (byte) 0x10, (byte) 0x07,
                (byte) 0x09, (byte) 0x03,
                (byte) 0x01
        };
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(response);
        BleLog.d(LOG_TAG + " heartbeat response sent");
    }

    public void start() {
        running = true;
        online = true;
        BleLog.d(LOG_TAG + " start");
    }

    public void stop() {
        running = false;
        online = false;
        BleLog.d(LOG_TAG + " stop");
    }

}
