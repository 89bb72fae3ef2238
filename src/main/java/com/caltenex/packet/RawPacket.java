package com.caltenex.packet;

/**
 * One OTA packet (frame 4/0x01) as received, kept for the OTA engine.
 */
public class RawPacket {

    private final byte[] data;

    public RawPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
