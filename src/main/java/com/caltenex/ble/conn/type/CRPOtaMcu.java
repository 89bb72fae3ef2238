/*
 * Two firmware-upgrade targets, with no byte code attached.
 */
package com.caltenex.ble.conn.type;

/**
 * 固件升级的芯片
 */
public enum CRPOtaMcu {

    MAIN,
    BOOTLOADER
}
