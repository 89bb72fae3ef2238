/*
 * Decodes sleep apnea results and their timestamp. parseOsaOutput accepts a 4-byte short form with
 * tag 3 and three one-byte values stored as apnea, hypopnea and snore. The 14-byte long form adds
 * two floats at offsets 4 and 8 and a two-byte duration at 12 and 13. parseTimestamp accepts a
 * 2-byte form with tag 0 that returns 0, or a 6-byte form whose bytes 2 to 5 hold seconds.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPGomoreOsaOutputInfo;
import com.caltenex.ble.util.ByteUtils;
import com.caltenex.command.TimeCommand;

public final class OsaOutputParser {
    public static final int LENGTH_TIMESTAMP = 6;
    public static final int LENGTH_INT = 4;
    public static final int LENGTH_SHORT = 2;
    public static final int LENGTH_LONG = 14;

    private OsaOutputParser() {
    }

    public static CRPGomoreOsaOutputInfo parseOsaOutput(byte[] data) {
        if (data == null || (data.length != LENGTH_INT && data.length != LENGTH_LONG)) {
            return null;
        }

        if (data[0] != 3) {
            return null;
        }

        int apnea = ByteUtils.byte2int(data[1]);
        int hypopnea = ByteUtils.byte2int(data[2]);
        int snore = ByteUtils.byte2int(data[3]);

        if (data.length == LENGTH_INT) {
            return new CRPGomoreOsaOutputInfo(apnea, hypopnea, snore);
        }

        float minSpo2 = readFloat(data, LENGTH_INT);
        float meanSpo2 = readFloat(data, 4 + LENGTH_INT);
        // Byte 13 is passed first and byte 12 second.
        int durationBelow90 = ByteUtils.twoBytes2int(data[13], data[12]);

        return new CRPGomoreOsaOutputInfo(apnea, hypopnea, snore, minSpo2, meanSpo2, durationBelow90);
    }

    public static Long parseTimestamp(byte[] data) {
        if (data == null || (data.length != LENGTH_SHORT && data.length != LENGTH_TIMESTAMP)) {
            return null;
        }

        if (data[0] != 0) {
            return null;
        }

        // The short form carries no time, so 0 is returned; byte 1 is never read in either form.
        if (data.length == LENGTH_SHORT) {
            return 0L;
        }

        byte[] temp = new byte[LENGTH_INT];
        System.arraycopy(data, LENGTH_SHORT, temp, 0, LENGTH_INT);
        // Reading the four bytes as unsigned keeps seconds above Integer.MAX_VALUE positive before
        // they are turned into milliseconds.
        long seconds = Integer.toUnsignedLong(ByteUtils.fourBytes2long(temp));
        return TimeCommand.toLocalTimeMillis(seconds * 1000);
    }

    private static float readFloat(byte[] data, int offset) {
        byte[] temp = new byte[4];
        System.arraycopy(data, offset, temp, 0, 4);
        return ByteUtils.fourBytes2Float(temp);
    }
}
