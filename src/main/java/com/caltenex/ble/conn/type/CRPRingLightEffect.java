/*
 * Light effects coded 0 to 2, used for encoding only: there is no getInstance to decode a byte.
 */
package com.caltenex.ble.conn.type;

/**
 * 戒指灯效
 */
public enum CRPRingLightEffect {

    STEADY((byte) 0),
    BREATHE((byte) 1),
    FLASH((byte) 2);

    private final byte value;

    CRPRingLightEffect(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
