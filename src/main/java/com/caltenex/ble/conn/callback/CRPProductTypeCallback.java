/*
 * Callback interface that delivers the device product type as a CRPProductType.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPProductType;

/**
 * 产品类型回调
 */
public interface CRPProductTypeCallback {

    void onProductType(CRPProductType type);
}
