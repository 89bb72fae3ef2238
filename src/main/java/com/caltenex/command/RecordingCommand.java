/*
 * Builds recording-sync frames, all in group 0x0A, with the opcode constants as the frame's item
 * byte. Methods either send the opcode alone through buildRecordingOpCmd or pass a payload through
 * buildRecordingOpPayloadCmd, and each logs via BleLog. Opcode 0x05 commands put a SUB_ sub-type
 * in payload byte 0. The filename-bearing ones end with the fixed 15-byte field from
 * toFilenameBytes. Because every name is encoded to exactly 15 bytes, each of these payloads has a
 * fixed size and fixed offsets.
 */
package com.caltenex.command;

import com.caltenex.ble.log.BleLog;
import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Recording (录音数据同步协议) 相关命令构建工具类
 * <p>
 * 分组码: 0x0A (10)
 * 功能: 支持录音文件的传输、管理与存储状态查询
 */
public class RecordingCommand {

    private static final String TAG_NAME = "Recording";

    // Opcode 定义
    public static final byte CMD_0 = 0x00; // 查询录音状态
    public static final byte CMD_1 = 0x01; // 发送录音状态通知
    public static final byte CMD_2 = 0x02; // 请求存储信息
    public static final byte CMD_3 = 0x03; // 查询录音文件列表
    public static final byte CMD_4 = 0x04; // 删除录音文件
    public static final byte CMD_5 = 0x05; // 传输控制信令 (请求数据/CRC校验/传输结束)
    public static final byte CMD_6 = 0x06; // 查询实时流开关状态
    public static final byte CMD_7 = 0x07; // 发送实时流开关通知
    public static final byte CMD_8 = 0x08;
    public static final byte CMD_9 = 0x09; // 查询最大录音时长
    public static final byte CMD_10 = 0x0A; // 设置录音开关与最大时长
    public static final byte CMD_11 = 0x0B; // 查询存储状态

    // Data 子类型定义 (Opcode 0x05 Payload Byte 0)
    public static final byte SUB_0 = 0x00; // 查询传输状态
    public static final byte SUB_1 = 0x01; // 查询文件大小
    public static final byte SUB_2 = 0x02; // 请求数据
    public static final byte SUB_3 = 0x03; // CRC 校验
    public static final byte SUB_4 = 0x04; // 传输结束
    public static final byte SUB_5 = 0x05; // 查询虚拟文件名映射

    /**
     * Width of the filename field in every filename-bearing payload. toFilenameBytes pads or cuts
     * names to this size, and the hard-coded payload sizes and offsets below depend on it.
     */
    private static final int FILENAME_LENGTH = 15; // 文件名长度常量

    public static final byte STATE_0 = 0x00;
    public static final byte STATE_1 = 0x01;
    public static final byte STATE_2 = 0x02;

    private RecordingCommand() {
        // Utility class, prevent instantiation
    }

    /**
     * 构建设置录音开关与最大时长指令 (Opcode 0x0A)
     */
    public static byte[] buildRecordingConfigCmd(boolean enable, int maxDurationMins) {
        // The enable flag comes first, followed by the two duration bytes from
        // ByteUtils.int2twoBytes. This gives a 3-byte payload and a 9-byte frame.
        byte[] durationBytes = ByteUtils.int2twoBytes(maxDurationMins);
        byte[] payload = new byte[]{
                (byte) (enable ? 1 : 0),
                durationBytes[0],
                durationBytes[1]
        };
        byte[] command = buildRecordingOpPayloadCmd(CMD_10, payload);
        BleLog.d(TAG_NAME + " setRecordingConfigCmd: enable=" + enable + ", durationMinutes=" + maxDurationMins + ", command=" + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询录音文件列表指令 (Opcode 0x03)
     */
    public static byte[] buildFileListQueryCmd() {
        // No payload, so the frame is just the six header bytes FD DA 10 06 0A 03. The other
        // pure-opcode queries differ only in the last byte.
        byte[] command = buildRecordingOpCmd((byte) CMD_3);
        BleLog.d(TAG_NAME + " queryFileListCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询最大录音时长与开关状态指令 (Opcode 0x09)
     */
    public static byte[] buildRecordingConfigQueryCmd() {
        byte[] command = buildRecordingOpCmd((byte) CMD_9);
        BleLog.d(TAG_NAME + " queryRecordingConfigCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询录音状态指令 (Opcode 0x00)
     */
    public static byte[] buildRecordingStateQueryCmd() {
        byte[] command = buildRecordingOpCmd((byte) CMD_0);
        BleLog.d(TAG_NAME + " queryStateCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询存储状态指令 (Opcode 0x0B)
     */
    public static byte[] buildStorageExistQueryCmd() {
        byte[] command = buildRecordingOpCmd((byte) CMD_11);
        BleLog.d(TAG_NAME + " queryStorageExistCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建请求存储信息指令 (Opcode 0x02)
     */
    public static byte[] buildStorageInfoQueryCmd() {
        byte[] command = buildRecordingOpCmd((byte) CMD_2);
        BleLog.d(TAG_NAME + " queryStorageInfoCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建发送录音状态通知指令 (Opcode 0x01)
     */
    public static byte[] buildRecordingStateCmd(byte state) {
        // The payload is the given state byte as is, with no check against STATE_0 to STATE_2; the
        // frame is 7 bytes.
        byte[] payload = new byte[]{state};
        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_1, payload);
        BleLog.d(TAG_NAME + " sendRecordingStateCmd: state=" + state + ", command=" + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询传输状态指令 (Opcode 0x05, Sub Type 0x00)
     */
    public static byte[] buildTransStateQueryCmd() {
        // The transfer-state query carries only the sub-type byte and no filename, so its frame is
        // 7 bytes.
        byte[] payload = new byte[]{SUB_0};
        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_5, payload);
        BleLog.d(TAG_NAME + " queryTransStateCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询文件大小指令 (Opcode 0x05, Data Type 0x01)
     * 功能：查询指定文件的大小信息
     */
    public static byte[] buildFileSizeQueryCmd(String filename) {
        byte[] filenameBytes = toFilenameBytes(filename);

        // 结构: Byte0(0x01) + Byte1-15(filename) = 共 16 字节
        int dataLen = 1 + FILENAME_LENGTH;
        // 16-byte payload: sub-type 0x01 at byte 0 and the name field at bytes 1 to 15, giving a
        // 22-byte frame.
        byte[] payload = new byte[dataLen];

        payload[0] = SUB_1; // 查询文件大小对应 0x01

        // 拷贝文件名索引 1 到 15
        System.arraycopy(filenameBytes, 0, payload, 1, FILENAME_LENGTH);

        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_5, payload);
        BleLog.d(TAG_NAME + " queryFileSizeCmd: filename=" + filename + ", command=" + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建获取实时流开关状态指令 (Opcode 0x06)
     * 功能：查询设备当前的实时流（录音流）开关是否开启
     */
    public static byte[] buildStreamSwitchQueryCmd() {
        byte[] command = buildRecordingOpCmd((byte) CMD_6);
        BleLog.d(TAG_NAME + " getStreamSwitchCmd: " + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建查询虚拟文件名映射指令 (Opcode 0x05, Data Type 0x05)
     */
    public static byte[] buildFileMappingQueryCmd(String virtualFilename) {
        // Uses the same 16-byte layout as buildFileSizeQueryCmd, with sub-type 0x05 in place of
        // 0x01.
        byte[] filenameBytes = toFilenameBytes(virtualFilename);

        // 结构: Byte0(0x05) + Byte1-15(virtualFilename) = 共 16 字节
        int dataLen = 1 + FILENAME_LENGTH;

        byte[] payload = new byte[dataLen];
        payload[0] = SUB_5; // 查询虚拟文件名映射对应 0x05

        // 拷贝虚拟文件名索引 1 到 15
        System.arraycopy(filenameBytes, 0, payload, 1, FILENAME_LENGTH);

        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_5, payload);
        BleLog.d(TAG_NAME + " queryFileMappingCmd: virtualFilename=" + virtualFilename + ", command=" + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * Encodes the name as UTF-8 into a new 15-byte array. Shorter names leave trailing zero bytes,
     * and longer ones are cut at byte 15 even if that splits a multi-byte character. Null yields a
     * zero-filled array. Example: "rec_0001.wav" is 12 bytes, so bytes 12 to 14 stay 0.
     */
    public static byte[] toFilenameBytes(String filename) {
        byte[] filenameBytes = new byte[FILENAME_LENGTH];
        if (filename == null) {
            return filenameBytes;
        }

        byte[] nameBytes = filename.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(nameBytes.length, FILENAME_LENGTH);
        System.arraycopy(nameBytes, 0, filenameBytes, 0, length);
        return filenameBytes;
    }

    /**
     * 构建删除单个文件指令 (Opcode 0x04)
     */
    public static byte[] buildDeleteFileCmd(String filename) {
        // The payload is only the 15-byte name field, with no sub-type byte, unlike the opcode
        // 0x05 commands.
        byte[] payload = toFilenameBytes(filename);
        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_4, payload);
        BleLog.d(TAG_NAME + " deleteFileCmd: filename=" + filename + ", command=" + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建删除所有文件指令 (Opcode 0x04)
     */
    public static byte[] buildDeleteAllFilesCmd() {
        // The 15-byte field is filled with 0xff in place of a name. The payload size matches
        // buildDeleteFileCmd, so both frames are 21 bytes.
        byte[] payload = new byte[FILENAME_LENGTH];
        Arrays.fill(payload, (byte) 0xff); // 填充 0xff 代表删除所有
        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_4, payload);
        BleLog.d(TAG_NAME + " deleteAllFilesCmd: command=" + ByteUtils.byte2hex(command));
        return command;
    }

    /**
     * 构建请求数据 (APP->MCU) (Opcode 0x05, Sub Type 0x02)
     *
     * @param offset   数据偏移量
     * @param dataSize 请求大小
     * @param filename 文件名
     */
    public static byte[] buildRequestDataCmd(int offset, int dataSize, String filename) {
        byte[] filenameBytes = toFilenameBytes(filename);

        // 合并 Byte1~4 (offset), Byte5~8 (dataSize) 和 Byte9~23 (filename)
        // 总长度: 1 (Sub Type) + 4 + 4 + 15 = 24
        byte[] payload = new byte[24];
        // Layout: sub-type 0x02 at byte 0, offset at bytes 1 to 4, size at bytes 5 to 8, and name
        // at bytes 9 to 23. This gives a 30-byte frame.
        payload[0] = SUB_2;

        // Offset and size are int values widened to long for ByteUtils.long2fourBytes, so each
        // takes exactly four bytes.
        byte[] offsetBytes = ByteUtils.long2fourBytes(offset);
        System.arraycopy(offsetBytes, 0, payload, 1, 4);

        byte[] sizeBytes = ByteUtils.long2fourBytes(dataSize);
        System.arraycopy(sizeBytes, 0, payload, 5, 4);

        System.arraycopy(filenameBytes, 0, payload, 9, FILENAME_LENGTH);

        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_5, payload);
        BleLog.d(TAG_NAME + " requestDataCmd: offset=" + offset + ", length=" + dataSize + ", filename=" + filename);
        return command;
    }

    /**
     * 构建校验 CRC16 响应 (Opcode 0x05, Sub Type 0x03)
     */
    public static byte[] buildVerifyCrcCmd(int crc16, String filename) {
        byte[] filenameBytes = toFilenameBytes(filename);

        // The CRC is encoded with int2twoBytesOfBig, not the int2twoBytes used for the duration,
        // so its two bytes follow that helper's order.
        byte[] crcData = ByteUtils.int2twoBytesOfBig(crc16);

        // Payload 结构: Byte0(sub type) + 2 byte(CRC) + 15 byte(filename) = 18 字节
        byte[] payload = new byte[18];
        // 18-byte payload: sub-type at byte 0, CRC at bytes 1 and 2, and name at bytes 3 to 17.
        // This gives a 24-byte frame.
        payload[0] = SUB_3; // Byte 0 为 0x03
        System.arraycopy(crcData, 0, payload, 1, 2);
        System.arraycopy(filenameBytes, 0, payload, 3, FILENAME_LENGTH);

        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_5, payload);
        BleLog.d(TAG_NAME + " verifyCRCCmd: crcCode=" + crc16 + ", filename=" + filename);
        return command;
    }

    /**
     * 构建录音传输结束响应 (Opcode 0x05, Sub Type 0x04)
     */
    public static byte[] buildTransEndCmd(boolean result, String filename) {
        byte[] filenameBytes = toFilenameBytes(filename);

        // Success is sent as 0x01 and failure as 0xff. In the 17-byte payload the status sits at
        // byte 1 and the name at bytes 2 to 16, giving a 23-byte frame.
        byte statusByte = result ? (byte) 0x01 : (byte) 0xff;

        // Payload 结构: Byte0(sub type) + Byte1(Status) + 15 byte(filename) = 17 字节
        byte[] payload = new byte[17];
        payload[0] = SUB_4;
        payload[1] = statusByte;
        System.arraycopy(filenameBytes, 0, payload, 2, FILENAME_LENGTH);

        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_5, payload);
        BleLog.d(TAG_NAME + " transEndCmd: success=" + result + ", filename=" + filename);
        return command;
    }

    /**
     * 构建设置实时流开关指令 (Opcode 0x07)
     */
    public static byte[] buildStreamSwitchCmd(boolean isOpen) {
        // One byte, 1 for open and 0 for closed, giving a 7-byte frame.
        byte[] payload = new byte[]{(byte) (isOpen ? 1 : 0)};

        byte[] command = buildRecordingOpPayloadCmd((byte) CMD_7, payload);
        BleLog.d(TAG_NAME + " setStreamSwitchCmd: enable=" + isOpen + ", command=" + ByteUtils.byte2hex(command));
        return command;
    }

    // 纯操作码指令 (无 Payload)
    private static byte[] buildRecordingOpCmd(byte operationCode) {
        // Group 0x0A is fixed here, and the opcode becomes frame byte 5.
        return CommandFrame.buildFrame(0x0A, operationCode);
    }

    // 带 Payload 的操作码指令
    private static byte[] buildRecordingOpPayloadCmd(byte operationCode, byte[] payload) {
        // The payload is copied in from frame byte 6, and the frame's length byte counts it.
        return CommandFrame.buildFrameWithPayload(0x0A, operationCode, payload);
    }
}
