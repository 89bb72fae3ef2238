/*
 * Holds a setting made of three integer codes: color, size and type. The constructor stores them
 * without checks, and the getters return them.
 */
package com.caltenex.ble.conn.bean;

/**
 * 设置
 */
public class CRPSettingInfo {

    private final int color;
    private final int size;
    private final int type;

    public CRPSettingInfo(int color, int size, int type) {
        this.color = color;
        this.size = size;
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public int getType() {
        return type;
    }
}
