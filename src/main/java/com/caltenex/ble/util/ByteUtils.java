package com.caltenex.ble.util;

import java.nio.charset.Charset;

/**
 * Byte helpers for the wire format. Multi-byte values are little-endian unless the name says Big.
 */
public class ByteUtils {

    private ByteUtils() {
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    public static String byte2hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString().trim();
    }

    public static int twoBytes2int(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * Little-endian u32 returned as int; callers mask with 0xFFFFFFFFL where the top bit matters.
     */
    public static int fourBytes2long(byte[] data) {
        return fourBytes2long(data, 0);
    }

    /**
     * The little-endian u32 that starts at offset, returned as int like fourBytes2long(data).
     */
    public static int fourBytes2long(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    public static int fourBytes2Signedlong(byte[] data) {
        return fourBytes2long(data);
    }

    public static int fourBytes2IntOfBig(byte[] data) {
        return (data[3] & 0xFF) | (data[2] & 0xFF) << 8 | (data[1] & 0xFF) << 16 | (data[0] & 0xFF) << 24;
    }

    public static float fourBytes2Float(byte[] data) {
        return Float.intBitsToFloat(fourBytes2long(data));
    }

    public static byte[] int2twoBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] int2twoBytesOfBig(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] long2fourBytes(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] long2eightBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Encodes text and cuts it to at most maxBytes without splitting a character.
     */
    public static byte[] subBytes(String text, int maxBytes, Charset charset) {
        if (text == null) {
            return new byte[0];
        }
        byte[] bytes = text.getBytes(charset);
        int end = text.length();
        while (bytes.length > maxBytes && end > 0) {
            end--;
            if (end > 0 && Character.isLowSurrogate(text.charAt(end))) {
                end--;
            }
            bytes = text.substring(0, end).getBytes(charset);
        }
        return bytes;
    }

    /**
     * Parses a string of binary digits, e.g. "1010" gives 10.
     */
    public static int toInt(String binaryDigits) {
        return Integer.parseInt(binaryDigits, 2);
    }

    public static String byte2Euid(byte[] data) {
        return byte2hex(data).replace(" ", "");
    }
}
