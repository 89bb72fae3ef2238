/*
 * Holds the ring's light display settings: flash count, duration, brightness, and an LED switch
 * byte.
 */
package com.caltenex.ble.conn.bean;

/**
 * 戒指灯光显示
 */
public class CRPLightDisplayInfo {

    /**
     * Java bytes are signed, so a flashCount, brightness or ledSwitch above 127 reads back
     * negative; mask with 0xFF to get 0 to 255. Duration is an int, so it has no such limit.
     */
    private final byte flashCount;
    private final int duration;
    private final byte brightness;
    private final byte ledSwitch;

    public CRPLightDisplayInfo(byte flashCount, int duration, byte brightness, byte ledSwitch) {
        this.flashCount = flashCount;
        this.duration = duration;
        this.brightness = brightness;
        this.ledSwitch = ledSwitch;
    }

    public byte getFlashCount() {
        return flashCount;
    }

    public int getDuration() {
        return duration;
    }

    public byte getBrightness() {
        return brightness;
    }

    public byte getLedSwitch() {
        return ledSwitch;
    }
}
