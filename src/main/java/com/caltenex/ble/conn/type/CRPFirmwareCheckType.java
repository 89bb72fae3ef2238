/*
 * Two firmware check kinds that carry no byte code of their own.
 */
package com.caltenex.ble.conn.type;

/**
 * 固件版本检查类型
 */
public enum CRPFirmwareCheckType {

    NORMAL,
    BETA
}
