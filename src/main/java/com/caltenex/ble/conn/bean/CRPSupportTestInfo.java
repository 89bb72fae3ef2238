/*
 * Holds a list of supported-test flags next to the whole raw frame they came from.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * 支持的测试项
 */
public class CRPSupportTestInfo {

    private final List<Boolean> list;
    /**
     * 整帧数据
     */
    private final byte[] rawValue;

    public CRPSupportTestInfo(List<Boolean> list, byte[] rawValue) {
        this.list = list;
        this.rawValue = rawValue;
    }

    public List<Boolean> getList() {
        return list;
    }

    /**
     * Returns the stored array, so writes to it alter this object.
     */
    public byte[] getRawValue() {
        return rawValue;
    }
}
