/*
 * Decodes a fixed 13-byte energy-consumption reply: byte 0 must be 0, and the following twelve
 * bytes are three four-byte floats at offsets 1, 5 and 9 for CRPGomoreEnergyConsumptionInfo.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPGomoreEnergyConsumptionInfo;
import com.caltenex.ble.util.ByteUtils;

public final class EnergyConsumptionParser {
    public static final int LENGTH = 13;

    private EnergyConsumptionParser() {
    }

    public static CRPGomoreEnergyConsumptionInfo parse(byte[] data) {
        // Any other length, longer data included, is rejected.
        if (data == null || data.length != LENGTH) {
            return null;
        }

        if (data[0] != 0) {
            return null;
        }

        return new CRPGomoreEnergyConsumptionInfo(
                readFloat(data, 1),
                readFloat(data, 5),
                readFloat(data, 9)
        );
    }

    private static float readFloat(byte[] data, int offset) {
        byte[] temp = new byte[4];
        System.arraycopy(data, offset, temp, 0, 4);
        return ByteUtils.fourBytes2Float(temp);
    }
}
