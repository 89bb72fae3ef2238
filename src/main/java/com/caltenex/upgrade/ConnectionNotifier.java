package com.caltenex.upgrade;

import com.caltenex.ble.conn.listener.CRPOtaListener;
import com.caltenex.ble.conn.type.CRPOtaMcu;

import java.io.File;

/**
 * Keeps the firmware upgrade the app asked for, so that it survives the reconnects the upgrade
 * goes through; onConnected runs on every connect. The transfer engine itself is not part of the
 * SDK yet (tracked as issue 6), so a pending upgrade waits here.
 */
public class ConnectionNotifier {

    private CRPOtaMcu otaMcu;
    private File otaFile;
    private CRPOtaListener otaListener;

    private ConnectionNotifier() {
    }

    private static class InstanceHolder {
        private static final ConnectionNotifier INSTANCE = new ConnectionNotifier();
    }

    public static ConnectionNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void startOta(CRPOtaMcu otaMcu, CRPOtaListener listener) {
        startOta(otaMcu, null, listener);
    }

    public synchronized void startOta(CRPOtaMcu otaMcu, File otaFile, CRPOtaListener listener) {
        this.otaMcu = otaMcu;
        this.otaFile = otaFile;
        this.otaListener = listener;
    }

    public synchronized void cancelOta() {
        otaMcu = null;
        otaFile = null;
        otaListener = null;
    }

    /**
     * Runs on every connect; with no transfer engine yet, a pending upgrade keeps waiting.
     */
    public void onConnected() {
    }
}
