/*
 * Receives each device as it is found, then the full list when scanning ends.
 */
package com.caltenex.ble.scan.callback;

import com.caltenex.ble.scan.bean.CRPScanDevice;

import java.util.List;

/**
 * 扫描回调
 */
public interface CRPScanCallback {

    void onScanning(CRPScanDevice device);

    void onScanComplete(List<CRPScanDevice> list);
}
