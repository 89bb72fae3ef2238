/*
 * Turns command type and function bytes plus optional fields into text keys of the form
 * "type:function:details", with both bytes printed as unsigned decimals. Request builders call the
 * public encode methods to produce the key they expect back. encodeResponse turns raw reply bytes
 * into the same form by routing on the type byte (0x02 or 0x07), then on the function byte and
 * payload length, so a request and its reply compare as equal strings. Unrecognised payload shapes
 * give either a bare "type:function:" key or null, depending on the function. Paged training
 * replies carry an offset and a count, so trainingMatcher compares them by number rather than by
 * equality.
 */
package com.caltenex.command2;

import com.caltenex.ble.util.ByteUtils;

public final class CommandEncoder {

    /**
     * Sentinel in trainingMatcher: a parsed nextOffset of 65535 matches whatever the count is.
     */
    private static final int NO_ID = 0xFFFF;

    private CommandEncoder() {
    }

    /**
     * Details are empty, so for example (0x02, 0x15) gives "2:21:".
     */
    public static String encodeCommand(byte type, byte function) {
        return formatCommand(type, function, "");
    }

    /**
     * Handles function 0x0F replies from encodeCommandBody. The first payload byte is the op, and
     * it is accepted only with these lengths: op 0 with 2 or 6 bytes, op 2 with 4, op 3 with 4 or
     * 14. Anything else, including an empty payload, gives null rather than a bare key. Example:
     * {0x03, a, b, c} gives "7:15:op=3".
     */
    private static String encodeCommandPayload(byte command, byte[] payload) {
        if (payload.length == 0) {
            return null;
        }

        switch (payload[0]) {
            case 0x00:
                return payload.length == 2 || payload.length == 6
                        ? encodeOperation(command, payload[0])
                        : null;
            case 0x02:
                return payload.length == 4
                        ? encodeOperation(command, payload[0])
                        : null;
            case 0x03:
                return payload.length == 4 || payload.length == 14
                        ? encodeOperation(command, payload[0])
                        : null;
            default:
                return null;
        }
    }

    /**
     * Decodes replies whose type byte is 0x07, and every result has type 7, so it lines up with
     * request keys built with type 0x07 or through encodeOperation. Ids, days and indexes are the
     * leading payload bytes read as unsigned. Too-short payloads fall back to the bare
     * "7:function:" key, except for functions 0x0F, 0x10 and 0x11, which return null for shapes
     * they do not accept.
     */
    private static String encodeCommandBody(byte command, byte[] payload) {
        switch (command) {
            case 0x05:
            case 0x06:
            case 0x09:
            case 0x15:
                return payload.length > 0
                        ? encodeWithId((byte) 0x07, command, unsignedByte(payload[0]))
                        : encodeCommand((byte) 0x07, command);
            case 0x0F:
                return encodeCommandPayload(command, payload);
            case 0x10:
                return encodeHistoryPayload(command, payload);
            // Only a 13-byte payload that starts with op 0 is recognised, giving "7:17:op=0".
            case 0x11:
                return payload.length == 13 && payload[0] == 0x00
                        ? encodeOperation(command, payload[0])
                        : null;
            // Both a day byte and an index byte are needed; a single byte is ignored and gives the
            // bare key.
            case 0x0E:
                return payload.length > 1
                        ? encodeWithDayIndex((byte) 0x07, command, payload[0], payload[1])
                        : encodeCommand((byte) 0x07, command);
            // Any non-empty payload gives an op key from its first byte, e.g. {2, …} gives
            // "7:18:op=2".
            case 0x12:
                return payload.length > 0
                        ? encodeOperation(command, payload[0])
                        : encodeCommand((byte) 0x07, command);
            // Two or more bytes give the id and the offset, e.g. {3, 8} gives
            // "7:20:id=3,offset=8". One byte gives only the id.
            case 0x14:
                if (payload.length > 1) {
                    return encodeWithIdOffset((byte) 0x07,
                            command,
                            unsignedByte(payload[0]),
                            unsignedByte(payload[1]));
                }
                return payload.length > 0
                        ? encodeWithId((byte) 0x07, command, unsignedByte(payload[0]))
                        : encodeCommand((byte) 0x07, command);
            default:
                return encodeCommand((byte) 0x07, command);
        }
    }

    /**
     * Decodes replies whose type byte is 0x02 into "2:function:…" keys and never returns null.
     * Single-day functions take the first byte as the day. Day/index functions need at least two
     * bytes, function 0x14 goes to encodeTrainingBytes, and too-short payloads give the bare key.
     */
    private static String encodeCommandResponse(byte command, byte[] payload) {
        switch (command) {
            case 0x0D:
            case 0x0E:
            case 0x12:
                return payload.length > 0
                        ? encodeWithDay((byte) 0x02, command, payload[0])
                        : encodeCommand((byte) 0x02, command);
            case 0x0F:
            case 0x10:
            case 0x11:
            case 0x13:
            case 0x16:
            case 0x2F:
                return payload.length > 1
                        ? encodeWithDayIndex((byte) 0x02, command, payload[0], payload[1])
                        : encodeCommand((byte) 0x02, command);
            case 0x14:
                return encodeTrainingBytes(payload);
            default:
                return encodeCommand((byte) 0x02, command);
        }
    }

    /**
     * Handles function 0x10 replies. Op 0 needs exactly 9 bytes, and op 1 needs exactly 10 bytes
     * with the day in the second byte, e.g. {1, 2, …} gives "7:16:op=1,day=2". Everything else
     * gives null.
     */
    private static String encodeHistoryPayload(byte command, byte[] payload) {
        if (payload.length == 0) {
            return null;
        }

        switch (payload[0]) {
            case 0x00:
                return payload.length == 9
                        ? encodeOperation(command, payload[0])
                        : null;
            case 0x01:
                return payload.length == 10
                        ? encodeOperationWithDay(command, payload[0], payload[1])
                        : null;
            default:
                return null;
        }
    }

    /**
     * Always uses type 0x07. Both ints are narrowed to a byte and printed unsigned, so (16, 0)
     * gives "7:16:op=0" and an operation of 256 would wrap to 0.
     */
    public static String encodeOperation(int command, int operation) {
        return formatCommand((byte) 0x07, (byte) command, "op=" + unsignedByte((byte) operation));
    }

    /**
     * This is the form that encodeHistoryPayload builds from a 10-byte op-1 reply, so a request
     * built here matches that reply exactly.
     */
    public static String encodeOperationWithDay(int command, int operation, byte historyDay) {
        return formatCommand((byte) 0x07,
                (byte) command,
                "op=" + unsignedByte((byte) operation) + ",day=" + unsignedByte(historyDay));
    }

    /**
     * Byte 4 is the type and byte 5 the function. Bytes 0 to 3 are not read, and everything from
     * byte 6 on is copied out as the payload, so a 6-byte response has an empty payload. Inputs
     * shorter than 6 bytes give null.
     */
    public static String encodeResponse(byte[] response) {
        if (ByteUtils.isEmpty(response) || response.length < 6) {
            return null;
        }

        byte type = response[4];
        byte function = response[5];
        byte[] payload = new byte[response.length - 6];
        System.arraycopy(response, 6, payload, 0, payload.length);
        switch (type) {
            case 0x02:
                return encodeCommandResponse(function, payload);
            case 0x07:
                return encodeCommandBody(function, payload);
            // Other types are not decoded further and keep only their two header bytes, e.g.
            // "5:3:".
            default:
                return encodeCommand(type, function);
        }
    }

    /**
     * The id is printed as a full int, not masked to a byte, so the key reads e.g.
     * "2:20:training=3,id=7".
     */
    public static String encodeTrainingById(int id) {
        return formatCommand((byte) 0x02,
                (byte) 0x14,
                "training=" + unsignedByte((byte) 0x03) + ",id=" + id);
    }

    /**
     * This request form uses "offset=", while the reply form uses "nextOffset=…,count=". A request
     * built with it therefore needs trainingMatcher rather than an exact match.
     */
    public static String encodeTrainingOffset(int trainingId, int offset) {
        return formatCommand((byte) 0x02,
                (byte) 0x14,
                "training=" + unsignedByte((byte) 0x05)
                        + ",id=" + trainingId
                        + ",offset=" + offset);
    }

    /**
     * Same shape as encodeTrainingById but with training=5. It is what a 2- or 3-byte sub-type 5
     * reply decodes to.
     */
    public static String encodeTrainingId(int id) {
        return formatCommand((byte) 0x02,
                (byte) 0x14,
                "training=" + unsignedByte((byte) 0x05) + ",id=" + id);
    }

    /**
     * Gives "2:20:training=1", the form a training reply whose first payload byte is 1 decodes to.
     */
    public static String encodeTrainingSummary() {
        return formatCommand((byte) 0x02,
                (byte) 0x14,
                "training=" + unsignedByte((byte) 0x01));
    }

    /**
     * Plain text outside the type:function form; it is used as a match key, not as a decoded
     * reply.
     */
    public static String encodeTrainingHeartRate(int id) {
        return "trainingHeartRate:id=" + id;
    }

    /**
     * Shared prefix ending in "nextOffset=". encodeIdOffsetCount appends to it and trainingMatcher
     * tests for it, so both rely on the same text. The trailing ",nextOffset=" also keeps id 1
     * from matching a reply for id 12.
     */
    private static String encodeNextOffset(int trainingId) {
        return formatCommand((byte) 0x02,
                (byte) 0x14,
                "training=" + unsignedByte((byte) 0x05)
                        + ",id=" + trainingId
                        + ",nextOffset=");
    }

    /**
     * Completes the prefix, e.g. (7, 16, 16) gives "2:20:training=5,id=7,nextOffset=16,count=16".
     */
    private static String encodeIdOffsetCount(int trainingId, int offset, int count) {
        return encodeNextOffset(trainingId) + offset + ",count=" + count;
    }

    /**
     * Routes on the first payload byte. Unknown sub-types and too-short payloads give the bare
     * "2:20:" key, so this never returns null.
     */
    private static String encodeTrainingBytes(byte[] payload) {
        if (payload.length == 0) {
            return encodeCommand((byte) 0x02, (byte) 0x14);
        }

        switch (payload[0]) {
            case 0x01:
                return encodeTrainingSummary();
            case 0x03:
                return payload.length > 1
                        ? encodeTrainingById(unsignedByte(payload[1]))
                        : encodeCommand((byte) 0x02, (byte) 0x14);
            case 0x05:
                if (payload.length > 3) {
                    // The offset is built from bytes 3 and 2, passed in that order. The count is
                    // the number of bytes after the 4-byte header, so a 20-byte payload gives
                    // count 16.
                    int offset = ByteUtils.twoBytes2int(payload[3], payload[2]);
                    int count = payload.length - 4;
                    return encodeIdOffsetCount(unsignedByte(payload[1]), offset, count);
                }
                return payload.length > 1
                        ? encodeTrainingId(unsignedByte(payload[1]))
                        : encodeCommand((byte) 0x02, (byte) 0x14);
            default:
                return encodeCommand((byte) 0x02, (byte) 0x14);
        }
    }

    /**
     * The reply must start with this training's prefix. The number after the prefix must then
     * equal the requested offset plus the reply's count, or be 65535. Example: offset 0 and a
     * reply ending "nextOffset=16,count=16" match, since 16 = 0 + 16. A reply without ",count="
     * has count -1 and matches only through 65535.
     */
    public static ResponseMatcher trainingMatcher(int trainingId, int offset) {
        String idPrefix = encodeNextOffset(trainingId);
        return response -> {
            if (response == null || !response.startsWith(idPrefix)) {
                return false;
            }

            IdCount idCount = parseIdCount(response.substring(idPrefix.length()));
            return idCount.id == NO_ID || (idCount.count >= 0 && idCount.id == offset + idCount.count);
        };
    }

    /**
     * The day byte is printed unsigned, e.g. "2:13:day=1".
     */
    public static String encodeWithDay(byte type, byte function, byte historyDay) {
        return formatCommand(type, function, "day=" + unsignedByte(historyDay));
    }

    public static String encodeWithId(byte type, byte function, int id) {
        return formatCommand(type, function, "id=" + id);
    }

    public static String encodeWithIdOffset(byte type, byte function, int id, int offset) {
        return formatCommand(type, function, "id=" + id + ",offset=" + offset);
    }

    /**
     * Both bytes are printed unsigned, e.g. (0x07, 0x0E, 2, 3) gives "7:14:day=2,index=3".
     */
    public static String encodeWithDayIndex(byte type, byte function, byte historyDay, byte index) {
        return formatCommand(type,
                function,
                "day=" + unsignedByte(historyDay) + ",index=" + unsignedByte(index));
    }

    /**
     * Every key passes through here. A null details string is treated as empty, so the result
     * always contains both colons.
     */
    public static String formatCommand(byte type, byte function, String details) {
        return unsignedByte(type) + ":" + unsignedByte(function) + ":" + (details == null ? "" : details);
    }

    /**
     * Masks to 0–255, so byte 0xF0 prints as 240 rather than -16.
     */
    private static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    /**
     * Splits at the first ",count=". Without that marker the whole string is parsed as the id and
     * count is -1.
     */
    private static IdCount parseIdCount(String value) {
        int countIndex = value.indexOf(",count=");
        if (countIndex < 0) {
            return new IdCount(parseIntOrMinusOne(value), -1);
        }

        int id = parseIntOrMinusOne(value.substring(0, countIndex));
        int count = parseIntOrMinusOne(value.substring(countIndex + ",count=".length()));
        return new IdCount(id, count);
    }

    /**
     * Unparsable text, including an empty string, becomes -1 instead of throwing.
     */
    private static int parseIntOrMinusOne(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns true only for the listed function bytes under types 0x02 and 0x07; every other type
     * gives false.
     */
    public static boolean isSupported(byte type, byte function) {
        switch (type) {
            case 0x02:
                switch (function) {
                    case 0x07:
                    case 0x09:
                    case 0x0A:
                    case 0x0B:
                    case 0x0D:
                    case 0x0E:
                    case 0x0F:
                    case 0x10:
                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x15:
                    case 0x16:
                    case 0x17:
                    case 0x19:
                    case 0x2F:
                        return true;
                    default:
                        return false;
                }
            case 0x07:
                switch (function) {
                    case 0x04:
                    case 0x05:
                    case 0x06:
                    case 0x07:
                    case 0x08:
                    case 0x09:
                    case 0x0C:
                    case 0x0E:
                    case 0x0F:
                    case 0x10:
                    case 0x11:
                    case 0x14:
                    case 0x15:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Holds the two numbers parsed from a training reply's tail: id is the value after
     * "nextOffset=", and count is the value after ",count=".
     */
    private static class IdCount {
        final int id;
        final int count;

        IdCount(int id, int count) {
            this.id = id;
            this.count = count;
        }
    }
}
