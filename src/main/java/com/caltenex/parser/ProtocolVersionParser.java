package com.caltenex.parser;

import com.caltenex.ble.conn.type.CRPProtocolVersion;

/**
 * Reads the protocol version from the manufacturer name (0x2A29): a name ending in "V2" speaks
 * the current protocol, any other the legacy one.
 */
public class ProtocolVersionParser {

    private ProtocolVersionParser() {
    }

    public static CRPProtocolVersion parse(String manufacturerName) {
        if (manufacturerName != null && manufacturerName.trim().endsWith(CRPProtocolVersion.V2.name())) {
            return CRPProtocolVersion.V2;
        }
        return CRPProtocolVersion.V1;
    }
}
