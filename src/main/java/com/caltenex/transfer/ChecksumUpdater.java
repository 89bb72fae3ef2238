package com.caltenex.transfer;

/**
 * Running CRC-16 (polynomial 0x1021, most significant bit first, no final xor) over the bytes of a
 * downloaded file or a firmware image; both start it at 0xFDDA and send the result with the end request.
 */
public class ChecksumUpdater {

    private ChecksumUpdater() {
    }

    public static int update(byte[] data, int crc) {
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
