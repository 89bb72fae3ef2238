/*
 * Turns a settings payload into a CRPSettingInfo, reading each of its first three bytes as an
 * unsigned value from 0 to 255.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.util.ByteUtils;

/**
 * Frame 5/0x00: [color, size, type], the payload SettingCommand.buildSetting writes.
 */
public class SettingParser {

    private SettingParser() {
    }

    public static CRPSettingInfo parse(byte[] data) {
        // A null or shorter payload gives null; bytes past the third are ignored.
        if (data == null || data.length < 3) {
            return null;
        }
        return new CRPSettingInfo(ByteUtils.byte2int(data[0]), ByteUtils.byte2int(data[1]),
                ByteUtils.byte2int(data[2]));
    }
}
