/*
 * Holds one accelerometer sample as integer x, y and z readings, with no units or scaling applied.
 */
package com.caltenex.ble.conn.bean;

/**
 * 加速度传感器采样
 */
public class CRPGsensorInfo {

    private final int x;
    private final int y;
    private final int z;

    public CRPGsensorInfo(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
