/*
 * Shared constants for the BLE layer. As interface fields they are implicitly public, static and
 * final. The primitive and String fields are compile-time constants copied into each class that
 * uses them, so a changed value only takes effect once those classes are recompiled. The UUID
 * fields are not constants of that kind and are read at run time.
 */
package com.caltenex.constants;

import java.util.UUID;

public interface BleConstants {

    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor (0x2902) on
     * the Bluetooth base UUID. Writing it turns notifications or indications for its
     * characteristic on or off.
     */
    UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    UUID UUID_1 = null;

    UUID UUID_2 = null;

    UUID UUID_3 = null;

    int PARAM_9 = 0x4;

    /**
     * Values repeat across names: TABLE_2_39 and TABLE_2_45 are both 0x22, TABLE_2_13 and
     * TABLE_2_14 are both 0xD, and TABLE_2_17 and TABLE_2_28 are both 0xF. A byte compared against
     * them cannot tell those names apart.
     */
    byte TABLE_2_39 = 0x22;

    byte TABLE_5_4 = 0x6;

    byte TABLE_2_40 = 0x17;

    byte TABLE_5_5 = 0x7;

    byte TABLE_2_41 = 0x25;

    byte TABLE_5_6 = 0x8;

    byte TABLE_2_42 = 0x1B;

    byte TABLE_5_7 = 0xB;

    byte TABLE_2_43 = 0x21;

    byte TABLE_5_8 = 0xC;

    byte TABLE_2_44 = 0x26;

    byte TABLE_5_9 = 0xD;

    byte TABLE_2_45 = 0x22;

    byte TABLE_5_10 = 0x11;

    byte TABLE_2_46 = 0x27;

    byte TABLE_6_0 = 0x2;

    byte TABLE_2_47 = 0x19;

    byte TABLE_6_1 = 0x3;

    byte TABLE_2_48 = 0x24;

    byte TABLE_6_2 = 0x5;

    byte TABLE_2_49 = 0x29;

    byte TABLE_6_3 = 0x6;

    byte TABLE_2_50 = 0x25;

    byte TABLE_6_4 = 0x8;

    byte TABLE_2_51 = 0x2A;

    byte TABLE_6_5 = 0xB;

    byte TABLE_2_52 = 0x26;

    byte TABLE_6_6 = 0xC;

    byte TABLE_2_53 = 0x2C;

    byte TABLE_6_7 = 0xD;

    byte TABLE_2_54 = 0x2B;

    byte TABLE_6_8 = 0xE;

    byte TABLE_2_55 = 0x27;

    byte TABLE_6_9 = (byte) 0x5B;

    byte TABLE_2_56 = 0x2D;

    byte TABLE_6_10 = 0x7;

    byte TABLE_2_57 = 0x2F;

    byte TABLE_7_0 = 0x0;

    byte TABLE_2_58 = 0x20;

    byte TABLE_7_1 = 0x1;

    byte TABLE_2_59 = 0x30;

    byte TABLE_7_2 = 0x2;

    byte TABLE_2_60 = 0x2A;

    byte TABLE_7_3 = 0x3;

    byte TABLE_2_61 = 0x28;

    byte TABLE_7_4 = 0x4;

    byte TABLE_2_62 = 0x29;

    byte TABLE_7_5 = 0x5;

    byte TABLE_3_0 = 0x0;

    byte TABLE_7_6 = 0x6;

    byte TABLE_3_1 = 0x1;

    byte TABLE_7_7 = 0x7;


    String TEXT_1 = "";

    String TEXT_2 = "";

    String TEXT_3 = "";

    String TEXT_4 = "";

    String TEXT_5 = "";

    String TEXT_6 = "";

    String TEXT_7 = "";

    String TEXT_8 = "";

    String TEXT_9 = "";

    String TEXT_10 = "";

    String TEXT_11 = "";

    String TEXT_12 = "";

    String TEXT_13 = "";

    String TEXT_14 = "";

    String TEXT_15 = "";

    byte TABLE_2_13 = 0xD;

    byte TABLE_2_14 = 0xD;

    byte TABLE_2_15 = 0xE;

    byte TABLE_2_16 = 0xE;

    byte TABLE_2_17 = 0xF;

    byte TABLE_2_18 = 0x10;

    byte TABLE_2_19 = 0x11;

    byte TABLE_2_20 = 0x12;

    byte TABLE_2_21 = 0x13;

    byte TABLE_2_22 = 0x14;

    byte TABLE_2_23 = 0x15;

    byte TABLE_2_24 = 0x16;

    byte TABLE_2_25 = 0x17;

    byte TABLE_2_26 = 0x18;

    byte TABLE_2_27 = 0x19;

    byte TABLE_2_28 = 0xF;

    byte TABLE_2_29 = 0x23;

    byte TABLE_2_30 = 0x10;

    byte TABLE_2_31 = 0x11;

    byte TABLE_2_32 = 0x1A;

    byte TABLE_2_33 = 0x28;

    byte TABLE_2_34 = 0x14;

    byte TABLE_2_35 = 0x16;

    byte TABLE_2_36 = 0x20;

    byte TABLE_2_37 = 0x1D;

    byte TABLE_2_38 = 0x12;

    byte TABLE_3_2 = 0x2;

    byte TABLE_3_3 = 0x3;

    byte TABLE_3_4 = 0x4;

    byte TABLE_3_5 = 0x5;

    byte TABLE_3_6 = 0x6;

    byte TABLE_3_7 = 0x7;

    byte TABLE_3_8 = 0x8;

    byte TABLE_3_9 = 0x9;

    byte TABLE_3_10 = 0xA;

    /**
     * The sequence skips 0xB: TABLE_3_10 is 0xA and TABLE_3_11 is 0xC, so the name's index stops
     * matching the value.
     */
    byte TABLE_3_11 = 0xC;

    byte TABLE_3_12 = 0xD;

    byte TABLE_3_13 = 0xE;

    byte TABLE_3_14 = 0x16;

    byte TABLE_3_15 = 0x17;

    byte TABLE_3_16 = 0x1B;

    byte TABLE_3_17 = 0x1F;

    byte TABLE_4_0 = 0x0;

    byte TABLE_4_1 = 0x1;

    byte TABLE_4_2 = 0x2;

    byte TABLE_4_3 = 0x3;

    byte TABLE_4_4 = 0x4;

    byte TABLE_4_5 = 0x5;

    byte TABLE_5_0 = 0x0;

    byte TABLE_5_1 = 0x1;

    byte TABLE_5_2 = 0x2;

    byte TABLE_5_3 = 0x3;

    byte TABLE_7_8 = 0x8;

    byte TABLE_7_9 = 0x9;

    byte TABLE_7_10 = 0xA;

    byte TABLE_7_11 = 0xB;

    byte TABLE_7_12 = 0xC;

    byte TABLE_7_13 = 0xD;

    byte TABLE_7_14 = 0xE;

    byte TABLE_7_15 = 0xF;

    byte TABLE_7_16 = 0x10;

    byte TABLE_7_17 = 0x11;

    byte TABLE_7_18 = 0x12;

    /**
     * The sequence skips 0x13: TABLE_7_18 is 0x12 and TABLE_7_19 is 0x14.
     */
    byte TABLE_7_19 = 0x14;

    byte TABLE_7_20 = 0x15;

    /**
     * −0x1 is the byte 0xFF. As a signed byte it equals the int −1, not 255, when compared with an
     * int.
     */
    byte TABLE_8_0 = -0x1;

    byte TABLE_8_1 = 0x0;

    byte TABLE_8_2 = 0x1;

    byte TABLE_8_3 = 0x2;

    byte TABLE_8_4 = 0x3;

    int PARAM_1 = 0x6;

    /**
     * Negative literals stand for high bytes: −0x3 is 0xFD and −0x26 (PARAM_3) is 0xDA when read
     * unsigned.
     */
    byte PARAM_2 = -0x3;

    byte PARAM_3 = -0x26;

    int PARAM_4 = 0x14;

    byte PARAM_5 = 0x10;

    byte PARAM_6 = 0x20;

    /**
     * 0x200 is 512, the same number that ConnectionStateHandler queues with item type 5.
     */
    int PARAM_7 = 0x200;

    int PARAM_8 = 0x3;

    byte TABLE_2_0 = 0x0;

    byte TABLE_2_1 = 0x1;

    byte TABLE_2_2 = 0x2;

    byte TABLE_2_3 = 0x3;

    byte TABLE_2_4 = 0x4;

    byte TABLE_2_5 = 0x5;

    byte TABLE_2_6 = 0x6;

    byte TABLE_2_7 = 0x7;

    byte TABLE_2_8 = 0x8;

    byte TABLE_2_9 = 0x9;

    byte TABLE_2_10 = 0xA;

    byte TABLE_2_11 = 0xB;

    byte TABLE_2_12 = 0xC;

    /**
     * The cast is needed because 0xF1 is outside the byte range. The stored value is −15, and
     * PARAM_11 likewise holds −14.
     */
    byte PARAM_10 = (byte) 0xF1;

    byte PARAM_11 = (byte) 0xF2;

    byte TABLE_1_0 = 0x1;

    byte TABLE_1_1 = 0x2;

    byte TABLE_1_2 = 0x3;

    byte TABLE_1_3 = 0x4;

    byte TABLE_1_4 = 0x5;

    byte TABLE_1_5 = 0x6;

    byte TABLE_1_6 = 0x7;

    /**
     * The values skip 0x8 and 0xB, so TABLE_1_7 is 0x9 and TABLE_1_9 is 0xC.
     */
    byte TABLE_1_7 = 0x9;

    byte TABLE_1_8 = 0xA;

    byte TABLE_1_9 = 0xC;

}
