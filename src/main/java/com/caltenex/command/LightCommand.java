/*
 * Builds light-control frames that all share group 0x03 and item 0x1f, so the first payload byte
 * picks the action: 0x00 sets an effect, 0x01 switches the light on or off, 0x02 queries, and 0x03
 * sends display settings. Each method hands its payload to CommandFrame.buildFrameWithPayload,
 * which puts the six header bytes in front of it.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPLightDisplayInfo;
import com.caltenex.ble.conn.type.CRPRingLightEffect;
import com.caltenex.ble.util.ByteUtils;

public class LightCommand {

    private LightCommand() {
    }

    public static final byte EFFECT_2 = 0x02;
    public static final byte EFFECT_3 = 0x03;
    public static final byte EFFECT_1 = 0x01;
    public static final byte EFFECT_0 = 0x00;

    /**
     * Returns null for a null effect. Otherwise the frame is 8 bytes: FD DA 10 08 03 1F 00, then
     * the effect's value byte.
     */
    public static byte[] buildLightEffectCmd(CRPRingLightEffect effect) {
        if (effect == null) {
            return null;
        }

        byte index = effect.getValue();
        byte[] lightData = new byte[]{
                EFFECT_0,
                index
        };
        return CommandFrame.buildFrameWithPayload(0x03, 0x1f, lightData);
    }

    public static byte[] buildLightSwitchCmd(boolean isOpen) {
        byte[] lightData = new byte[]{EFFECT_1, isOpen ? EFFECT_1 : EFFECT_0};
        return CommandFrame.buildFrameWithPayload(0x03, 0x1f, lightData);
    }

    public static byte[] buildLightQueryCmd() {
        byte[] lightData = new byte[]{
                EFFECT_2
        };
        return CommandFrame.buildFrameWithPayload(0x03, 0x1f, lightData);
    }

    public static byte[] buildLightDisplayCmd(CRPLightDisplayInfo ringLightDisplayInfo) {
        if (ringLightDisplayInfo == null) {
            return null;
        }
        // ByteUtils.int2twoBytes splits the duration into two bytes, so the six-byte payload gives
        // a 12-byte frame. A null info yields null before any bytes are built.
        byte[] lightDisplayData = ByteUtils.int2twoBytes(ringLightDisplayInfo.getDuration());
        byte[] lightData = new byte[]{
                EFFECT_3,
                ringLightDisplayInfo.getFlashCount(),
                lightDisplayData[0],
                lightDisplayData[1],
                ringLightDisplayInfo.getBrightness(),
                ringLightDisplayInfo.getLedSwitch()
        };
        return CommandFrame.buildFrameWithPayload(0x03, 0x1f, lightData);
    }
}
