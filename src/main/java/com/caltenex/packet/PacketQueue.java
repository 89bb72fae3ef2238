package com.caltenex.packet;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * OTA packets from the ring, in arrival order, waiting for the OTA engine.
 */
public class PacketQueue {

    private final ConcurrentLinkedQueue<RawPacket> packets = new ConcurrentLinkedQueue<>();

    private PacketQueue() {
    }

    private static class InstanceHolder {
        private static final PacketQueue INSTANCE = new PacketQueue();
    }

    public static PacketQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void enqueue(RawPacket packet) {
        packets.add(packet);
    }
}
