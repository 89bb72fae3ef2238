/*
 * Passes the first protocol version string received after a listener is set to that listener,
 * parsed by ProtocolVersionParser, and ignores repeats. setListener re-arms the one-shot flag.
 * With no listener, a received version is dropped without logging and without using up the flag.
 */
package com.caltenex.callback;

import com.caltenex.ble.conn.type.CRPProtocolVersion;
import com.caltenex.ble.log.BleLog;
import com.caltenex.parser.ProtocolVersionParser;

public class ProtocolVersionManager {

    private OnProtocolVersionListener listener;
    private boolean versionReported = false;

    private ProtocolVersionManager() {
    }

    private static class InstanceHolder {
        private static final ProtocolVersionManager INSTANCE = new ProtocolVersionManager();
    }

    public static ProtocolVersionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setListener(OnProtocolVersionListener listener) {
        this.listener = listener;
        this.versionReported = false;
    }

    public void onVersionReceived(String version) {
        if (listener != null && !versionReported) {
            // The flag is set before the listener runs, so a re-entrant call cannot report a
            // second time.
            versionReported = true;
            BleLog.d("onProtocolVersion: " + version);
            CRPProtocolVersion protocolVersion = ProtocolVersionParser.parse(version);
            listener.onProtocolVersion(protocolVersion);
        }
    }
}
