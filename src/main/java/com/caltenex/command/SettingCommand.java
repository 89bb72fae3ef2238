/*
 * Builds the device settings and control frames. Most methods return a fixed frame from
 * CommandFrame.buildFrame, set by a first and a second value. Methods that share a first value
 * differ in the second. Where both values match, as in buildBootLoaderQueryCmd and buildSettingW,
 * only a one-byte payload separates them. buildSetting, buildDeviceInfoCmd, buildDeviceSNCmd and
 * buildRfPower encode caller data.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.conn.type.CRPRFPower;
import com.caltenex.ble.util.ByteUtils;

import java.nio.charset.StandardCharsets;

public class SettingCommand {

    public static final byte VALUE_0 = 0x0;

    public static final byte VALUE_1 = 0x1;

    private SettingCommand() {
    }

    public static byte[] buildSetting(CRPSettingInfo settingsInfo) {
        // Each int is narrowed to a byte that keeps only the low eight bits, so 300 becomes 44.
        int color = settingsInfo.getColor();
        int size = settingsInfo.getSize();
        int type = settingsInfo.getType();
        return CommandFrame.buildFrameWithPayload(0x5, 0x1, new byte[]{(byte) color, (byte) size, (byte) type});
    }

    public static byte[] buildBatteryQueryCmd() {
        // Battery uses 0x3 with 0x6, while buildHardwareCheckResultQueryCmd uses 0x6 with 0x6;
        // only the first value keeps them apart.
        return CommandFrame.buildFrame(0x3, 0x6);
    }

    public static byte[] buildDeviceInfoQueryCmd() {
        return CommandFrame.buildFrame(0x5, 0x2);
    }

    public static byte[] buildDeviceSNQueryCmd() {
        return CommandFrame.buildFrame(0x5, 0xd);
    }

    public static byte[] buildFirmwareHashQueryCmd() {
        return CommandFrame.buildFrame(0x3, 0x4);
    }

    public static byte[] buildFirmwareVersionQueryCmd() {
        int reserved = 0x3;
        return CommandFrame.buildFrame(0x3, reserved);
    }

    public static byte[] buildHardwareCheckResultQueryCmd() {
        int reserved = 0x6;
        return CommandFrame.buildFrame(0x6, reserved);
    }

    public static byte[] buildMeasureStateQueryCmd() {
        byte reserved = 0x18;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    public static byte[] buildOtaStateQueryCmd() {
        int reserved = 0x0;
        return CommandFrame.buildFrame(0x4, reserved);
    }

    public static byte[] buildProductTypeQueryCmd() {
        byte reserved = 0x11;
        return CommandFrame.buildFrame(0x5, reserved);
    }

    public static byte[] buildRfPowerQueryCmd() {
        byte reserved = 0x27;
        return CommandFrame.buildFrame(0x2, reserved);
    }

    /**
     * Second value 0xd under 0x6, next to buildSarCalibrationCmd at 0xc. Neither carries a
     * payload.
     */
    public static byte[] buildSarCalibrationStateQueryCmd() {
        int reserved = 0xd;
        return CommandFrame.buildFrame(0x6, reserved);
    }

    public static byte[] buildSettingQueryCmd() {
        return CommandFrame.buildFrame(0x5, 0x0);
    }

    public static byte[] buildSupportAlterDeviceInfoQueryCmd() {
        byte reserved = 0xb;
        return CommandFrame.buildFrame(0x5, reserved);
    }

    public static byte[] buildSupportHardwareCheckQueryCmd() {
        int reserved = 0x5;
        return CommandFrame.buildFrame(0x6, reserved);
    }

    public static byte[] buildRemoveBondCmd() {
        int reserved = 0x14;
        return CommandFrame.buildFrame(0x1, reserved);
    }

    /**
     * Shares first value 0x3 with buildShutDownCmd (0x1) and buildRestartCmd (0xe), so a wrong
     * second value sends a different control frame.
     */
    public static byte[] buildResetCmd() {
        int reserved = 0x0;
        return CommandFrame.buildFrame(0x3, reserved);
    }

    public static byte[] buildRestartCmd() {
        byte reserved = 0xe;
        return CommandFrame.buildFrame(0x3, reserved);
    }

    public static byte[] buildBindingReminderCmd() {
        byte reserved = 0x16;
        return CommandFrame.buildFrame(0x3, reserved);
    }

    public static byte[] buildShutDownCmd() {
        int reserved = 0x1;
        return CommandFrame.buildFrame(0x3, reserved);
    }

    public static byte[] buildSarCalibrationCmd() {
        byte reserved = 0xc;
        return CommandFrame.buildFrame(0x6, reserved);
    }

    /**
     * Same frame values as buildSettingW; the payload is 0 here and 1 there.
     */
    public static byte[] buildBootLoaderQueryCmd() {
        byte type = 0x0;
        int reserved = 0x4;
        return CommandFrame.buildFrameWithPayload(0x4, reserved, new byte[]{type});
    }

    public static byte[] buildSettingW() {
        byte type = 0x1;
        int reserved = 0x4;
        return CommandFrame.buildFrameWithPayload(0x4, reserved, new byte[]{type});
    }

    /**
     * Same frame values as buildLightLeakageCalibrationStateQueryCmd; payload 0x0 selects this
     * frame and 0x1 the state query.
     */
    public static byte[] buildLightLeakageCalibrationCmd() {
        byte reserved = 0xe;
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x0});
    }

    public static byte[] buildLightLeakageCalibrationStateQueryCmd() {
        byte reserved = 0xe;
        return CommandFrame.buildFrameWithPayload(0x6, reserved, new byte[]{0x1});
    }

    /**
     * Cuts text and name with ByteUtils.subBytes in UTF-8, using limits of 3 and 14 bytes. It
     * returns null when either result is empty, so callers must handle a null frame.
     */
    public static byte[] buildDeviceInfoCmd(String name, String text) {

        byte typeTitle = 0x3;
        int typeTitleMaxLengthLimit = 0x3;
        int typeContentMaxLengthLimit = 0xe;
        byte[] title = ByteUtils.subBytes(text, typeTitleMaxLengthLimit, StandardCharsets.UTF_8);
        byte[] content = ByteUtils.subBytes(name, typeContentMaxLengthLimit, StandardCharsets.UTF_8);

        if (ByteUtils.isEmpty(title) || ByteUtils.isEmpty(content)) {
            return null;
        }

        // layout: type, title bytes, content length, content bytes
        byte[] commandPayload = new byte[1 + title.length + 1 + content.length];
        commandPayload[0x0] = typeTitle;
        System.arraycopy(title, 0x0, commandPayload, 0x1, title.length);
        commandPayload[title.length + 0x1] = (byte) content.length;
        System.arraycopy(content, 0x0, commandPayload, title.length + 0x2, content.length);

        byte reserved = 0x3;
        return CommandFrame.buildFrameWithPayload(
                0x5,
                reserved,
                commandPayload);
    }

    /**
     * getValue() is narrowed to one byte.
     */
    public static byte[] buildRfPower(CRPRFPower rfPower) {
        byte reserved = 0x22;
        return CommandFrame.buildFrameWithPayload(0x1, reserved, new byte[]{(byte) rfPower.getValue()});
    }

    /**
     * Shares first value 0x4 with the OTA state (0x0) and boot loader (0x4) frames; second value
     * 0x5 picks this one.
     */
    public static byte[] buildClearDeviceInfoCmd() {
        int reserved = 0x5;
        return CommandFrame.buildFrame(0x4, reserved);
    }

    /**
     * 0xc serves both as the second frame value and as the 12-byte limit. The subBytes result goes
     * straight into the frame without the empty check that buildDeviceInfoCmd makes.
     */
    public static byte[] buildDeviceSNCmd(String text) {
        byte type = 0xc;
        int typeLengthLimit = 0xc;

        byte[] content = ByteUtils.subBytes(text, typeLengthLimit, StandardCharsets.UTF_8);
        return CommandFrame.buildFrameWithPayload(0x5, type, content);
    }
}
