/*
 * A callback that is handed a protocol version, V1 or V2.
 */
package com.caltenex.callback;

import com.caltenex.ble.conn.type.CRPProtocolVersion;

public interface OnProtocolVersionListener {

    void onProtocolVersion(CRPProtocolVersion protocolVersion);
}
