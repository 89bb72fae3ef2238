package com.caltenex.upgrade;

import com.caltenex.ble.conn.listener.CRPOtaListener;
import com.caltenex.ble.conn.proxy.BleWriteCharacteristicProxy;
import com.caltenex.ble.conn.type.CRPOtaMcu;
import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.CommandFrame;
import com.caltenex.packet.PacketQueue;
import com.caltenex.packet.RawPacket;
import com.caltenex.transfer.ChecksumUpdater;

import java.io.File;
import java.nio.file.Files;

/**
 * Hands a firmware image to the ring over OTA packets (frame 4/0x01) and keeps the upgrade the app
 * asked for, so that it survives the reconnects the upgrade goes through; onConnected runs on every
 * connect and starts a pending upgrade again.
 * <p>
 * App to ring: [0, mcu, size u32] start; [1, offset u32, image bytes] data; [2, crc16 BE] end (the
 * CRC of the recording transfer, seed 0xFDDA). Ring to app, through the PacketQueue: [op, status,
 * next offset u32]. Status 0 goes on from the offset the ring names; any other status is the error
 * code the listener gets; the end acknowledged with 0 completes the upgrade.
 */
public class OtaUpgrader {

    /**
     * Image bytes per data packet, so that a packet fits a one-byte frame length.
     */
    private static final int CHUNK = 240;
    /**
     * Error code when the firmware file can't be read.
     */
    public static final int ERROR_FILE = 1;

    private CRPOtaMcu otaMcu;
    private File otaFile;
    private CRPOtaListener otaListener;
    private byte[] image;

    private OtaUpgrader() {
        PacketQueue.getInstance().setListener(this::onPackets);
    }

    private static class InstanceHolder {
        private static final OtaUpgrader INSTANCE = new OtaUpgrader();
    }

    public static OtaUpgrader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void startOta(CRPOtaMcu otaMcu, CRPOtaListener listener) {
        startOta(otaMcu, null, listener);
    }

    public synchronized void startOta(CRPOtaMcu otaMcu, File otaFile, CRPOtaListener listener) {
        this.otaMcu = otaMcu;
        this.otaFile = otaFile;
        this.otaListener = listener;
        begin();
    }

    public synchronized void cancelOta() {
        otaMcu = null;
        otaFile = null;
        otaListener = null;
        image = null;
    }

    /**
     * Runs on every connect; an upgrade still pending starts again from its first byte.
     */
    public synchronized void onConnected() {
        if (otaListener != null) {
            begin();
        }
    }

    private void begin() {
        PacketQueue.getInstance().clear();
        try {
            image = Files.readAllBytes(otaFile.toPath());
        } catch (Exception e) {
            BleLog.e("ota: firmware file not readable: " + e);
            finish(ERROR_FILE);
            return;
        }
        byte[] start = new byte[6];
        start[1] = (byte) otaMcu.ordinal();
        System.arraycopy(ByteUtils.long2fourBytes(image.length), 0, start, 2, 4);
        send(0, start);
    }

    private synchronized void onPackets() {
        RawPacket packet;
        while ((packet = PacketQueue.getInstance().poll()) != null) {
            onPacket(packet.getData());
        }
    }

    private void onPacket(byte[] data) {
        if (otaListener == null || image == null || data == null || data.length < 6) {
            return;
        }
        int status = ByteUtils.byte2int(data[1]);
        if (status != 0) {
            finish(status);
            return;
        }
        if (data[0] == 2) {
            finish(0);
            return;
        }
        int next = ByteUtils.fourBytes2long(data, 2);
        if (data[0] == 1) {
            otaListener.onProgress(image.length == 0 ? 100 : (int) (next * 100L / image.length));
        }
        if (next < image.length) {
            int length = Math.min(CHUNK, image.length - next);
            byte[] chunk = new byte[5 + length];
            System.arraycopy(ByteUtils.long2fourBytes(next), 0, chunk, 1, 4);
            System.arraycopy(image, next, chunk, 5, length);
            send(1, chunk);
        } else {
            int crc = ChecksumUpdater.update(image, 0xFDDA);
            send(2, new byte[]{0, (byte) (crc >> 8), (byte) crc});
        }
    }

    private void send(int op, byte[] payload) {
        payload[0] = (byte) op;
        BleWriteCharacteristicProxy.getInstance().insertBleMessage(CommandFrame.buildFrameWithPayload(0x4, 0x1, payload));
    }

    private void finish(int code) {
        CRPOtaListener listener = otaListener;
        cancelOta();
        if (listener == null) {
            return;
        }
        if (code == 0) {
            listener.onCompleted();
        } else {
            listener.onError(code);
        }
    }
}
