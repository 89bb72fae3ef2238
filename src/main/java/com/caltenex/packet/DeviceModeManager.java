/*
 * A lazily created singleton that holds one volatile mode value; setMode stores the value last
 * reported.
 */
package com.caltenex.packet;

/**
 * The device mode the ring last reported (frame 4/0x03).
 */
public class DeviceModeManager {

    private volatile int mode;

    private DeviceModeManager() {
    }

    private static class InstanceHolder {
        private static final DeviceModeManager INSTANCE = new DeviceModeManager();
    }

    public static DeviceModeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
