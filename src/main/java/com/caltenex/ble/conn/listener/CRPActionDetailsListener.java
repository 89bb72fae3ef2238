/*
 * Listener interface that receives action details as a CRPActionDetailsInfo.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;

/**
 * 动作详情监听
 */
public interface CRPActionDetailsListener {

    void onActionDetails(CRPActionDetailsInfo info);
}
