/*
 * Packs height, weight, age, gender and stride length into five one-byte fields in that order,
 * sent as group 0x01, item 0x00. A null user yields null.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.bean.CRPUserInfo;

public class UserInfoCommand {
    private UserInfoCommand() {
    }

    /**
     * 设置用户信息
     */
    public static byte[] buildUserInfoCmd(CRPUserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        int height = userInfo.getHeight();
        int weight = userInfo.getWeight();
        int age = userInfo.getAge();
        int gender = userInfo.getGender();
        int strideLen = userInfo.getStepsLength();
        // Each int is cast to a byte, keeping only its low eight bits; a height of 300 would be
        // sent as 44.
        byte[] userInfoData = new byte[]{
                (byte) height,
                (byte) weight,
                (byte) age,
                (byte) gender,
                (byte) strideLen
        };
        return CommandFrame.buildFrameWithPayload(0x01, 0x00, userInfoData);
    }
}
