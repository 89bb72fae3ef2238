/*
 * Builds translation frames in group 0x0A with item 0x0C. buildTranslationCmd puts a sub-opcode
 * byte in front of optional data, so query, switch and data sync differ only in that first byte
 * and what follows it. Data sync rejects inputs longer than 248 bytes before building.
 */
package com.caltenex.command;

public class TranslationCommand {

    private TranslationCommand() {
    }

    public static final byte OPCODE_12 = 0x0C;
    public static final byte SUB_0 = 0x00; // 状态查询 (APP -> Device)
    public static final byte SUB_1 = 0x01; // 功能开关
    public static final byte SUB_2 = 0x02; // 同步翻译数据

    // 数据长度限制，协议中 248 字节
    public static final int MAX_LENGTH = 248;

    /**
     * 构建查询翻译功能状态指令 (SUB_0)
     * 功能：查询翻译功能设置状态
     */
    public static byte[] buildTranslationQueryCmd() {
        return buildTranslationCmd(SUB_0, null);
    }

    /**
     * 构建翻译功能开关指令 (SUB_1)
     */
    public static byte[] buildTranslationSwitchCmd(boolean isOpen) {
        byte[] payload = new byte[]{(byte) (isOpen ? 1 : 0)};

        return buildTranslationCmd(SUB_1, payload);
    }

    /**
     * 构建同步翻译数据指令 (SUB_2)
     * 功能：将 APP 的翻译数据（UTF-8 字符）同步到手环端
     *
     * @param data 待翻译的原始字节数组 (UTF-8 编码)
     */
    public static byte[] buildTranslationDataCmd(byte[] data) {
        // The limit applies to the data alone. A full 248-byte input plus the sub-opcode and six
        // header bytes makes a 255-byte frame, the largest value the one-byte length field holds.
        // Null or empty data passes and gives a 7-byte frame with only the sub-opcode.
        if (data != null && data.length > MAX_LENGTH) {
            throw new IllegalArgumentException("Translation data must not exceed " + MAX_LENGTH + " bytes");
        }

        return buildTranslationCmd(SUB_2, data);
    }

    private static byte[] buildTranslationCmd(byte subOpcode, byte[] data) {
        int payloadLength = (data == null) ? 0 : data.length;
        // 构造 Payload 数组
        // 结构：[Sub-Opcode] + [Data]
        byte[] payload = new byte[1 + payloadLength];

        // 设置子指令码
        payload[0] = subOpcode;

        // 如果有数据，拷贝入数组
        if (payloadLength > 0) {
            System.arraycopy(data, 0, payload, 1, payloadLength);
        }

        return CommandFrame.buildFrameWithPayload(0x0A, OPCODE_12, payload);
    }
}
