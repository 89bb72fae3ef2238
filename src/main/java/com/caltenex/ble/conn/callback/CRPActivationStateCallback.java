/*
 * Callback interface that receives an activation state together with a Date.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPActivationState;

import java.util.Date;

/**
 * 激活状态回调
 */
public interface CRPActivationStateCallback {

    void onActivationState(CRPActivationState state, Date date);
}
