package com.caltenex.packet;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * OTA packets from the ring, in arrival order, waiting for the OTA engine, which the listener
 * wakes on each one.
 */
public class PacketQueue {

    private final ConcurrentLinkedQueue<RawPacket> packets = new ConcurrentLinkedQueue<>();
    private volatile Runnable listener;

    private PacketQueue() {
    }

    private static class InstanceHolder {
        private static final PacketQueue INSTANCE = new PacketQueue();
    }

    public static PacketQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    public void enqueue(RawPacket packet) {
        packets.add(packet);
        Runnable l = listener;
        if (l != null) {
            l.run();
        }
    }

    public RawPacket poll() {
        return packets.poll();
    }

    public void clear() {
        packets.clear();
    }
}
