/*
 * Two protocol versions, told apart only by constant, with no wire byte.
 */
package com.caltenex.ble.conn.type;

/**
 * 通讯协议版本
 */
public enum CRPProtocolVersion {

    V1,
    V2
}
