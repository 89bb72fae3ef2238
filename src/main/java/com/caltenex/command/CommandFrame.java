package com.caltenex.command;

import com.caltenex.ble.util.ByteUtils;
import com.caltenex.connection.ConnectionManager;

public class CommandFrame {
    private CommandFrame() {
    }

    public static byte[] buildFrame(int groupCode, int itemCode) {
        return buildFrameWithPayload(groupCode, itemCode, null);
    }

    public static byte[] buildFrameWithPayload(int groupCode, int itemCode, byte[] payload) {
        int payloadLength = ByteUtils.isEmpty(payload) ? 0 : payload.length;

        //Command format: val1+val2+val3+val4+val5+val6+val7+...+val7
        //val1 frame header byte0,value:0xFD
        //val2 frame header byte1,value:0xDA
        //val3 frame header byte2 & data protocol, value:0x10
        //val4 frame length,the length of total frame bytes
        //val5 command type1,command group
        //val6 command type2,code in group
        //val7 valN,user custom data payload byte

        int frameLength = 3 + 3 + payloadLength;//3 + 3 based on the above format
        byte[] frame = new byte[frameLength];

        frame[0] = (byte) 0xfd;
        frame[1] = (byte) 0xda;
        frame[2] = (byte) 0x10;
        frame[3] = (byte) frameLength;
        frame[4] = (byte) groupCode;
        frame[5] = (byte) itemCode;
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, 6, payload.length);
        }

        return frame;
    }

    @Deprecated
    public static byte[] buildLegacyFrame(int groupCode, byte[] data) {
        int realDataLen = data != null ? data.length : 0;
        int bleMtu = getBleMtu();
        byte[] commandData = new byte[6 + realDataLen];
        commandData[0] = (byte) 0xfd;
        commandData[1] = (byte) 0xda;
        if (bleMtu == 20) {
            commandData[2] = (byte) 0x10;
        } else {
            commandData[2] = (byte) 0x20;
        }
        commandData[3] = (byte) commandData.length;
        commandData[4] = (byte) groupCode;
        if (realDataLen > 0) {
            System.arraycopy(data, 0, commandData, 5, data.length);
        }
        return commandData;
    }

    public static int getBleMtu() {
        return ConnectionManager.getInstance().getMtu();
    }
}
