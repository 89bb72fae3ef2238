/*
 * Builds the time sync frame and converts timestamps between GMT+8 and the phone's default zone.
 * buildCurrentTime sends seconds followed by a zone byte of 8. toLocalTimeMillis shifts by the raw
 * offset difference and by DST. toUtc8Millis inverts it by refining an estimate through
 * toLocalTimeMillis.
 */
package com.caltenex.command;

import com.caltenex.ble.util.ByteUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeCommand {

    private static final String TIME_ZONE_ID = "GMT+8";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TimeCommand() {
    }

    public static byte[] buildCurrentTime() {
        // local wall-clock time is formatted, then read back as GMT+8
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        String currentTime = dateFormat.format(new Date());

        dateFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
        Date date = null;
        try {
            // Example: at 12:00 UTC on a phone set to UTC, the string reads 12:00:00. Parsed as
            // GMT+8, that is 04:00 UTC, so the seconds sent are eight hours below the true epoch
            // value. On a phone set to GMT+8 the two match.
            date = dateFormat.parse(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        byte[] command = null;
        // If parsing failed, date stays null and the method returns null instead of a frame.
        if (date != null) {
            long time = date.getTime() / 1000;
            int indexZone = 8;
            // Five bytes: the four bytes from long2fourBytes, then 8.
            byte[] timeZoneCommand = new byte[5];
            System.arraycopy(ByteUtils.long2fourBytes(time), 0x0, timeZoneCommand, 0x0, 0x4);
            timeZoneCommand[4] = (byte) indexZone;

            byte reserved = 0x1;
            command = CommandFrame.buildFrameWithPayload(0x1, reserved, timeZoneCommand);
        }

        return command;
    }

    /**
     * UTC 8 time to current time zone time
     * @param utcTime utc+8 time
     * @return time zone time
     */
    public static long toLocalTimeMillis(long utcTime) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        int offset = defaultTimeZone.getRawOffset();
        int zoneOffset = defaultTimeZone.getDSTSavings();
        // DST is tested at the input instant, not at the shifted result.
        boolean inDaylightTime = defaultTimeZone.inDaylightTime(new Date(utcTime));

        TimeZone utc8TimeZone = TimeZone.getTimeZone("GMT+8");
        int utc8Offset = utc8TimeZone.getRawOffset();

        long utc8ToDefault = offset - utc8Offset;
        // Example: a default raw offset of +1 h gives utc8ToDefault = 3,600,000 − 28,800,000 =
        // −25,200,000, so 7 h is added. In DST with 1 h of savings, 6 h is added.
        long localTime = utcTime - utc8ToDefault;
        if (inDaylightTime) {
            return localTime - zoneOffset;
        }

        return localTime;
    }

    /**
     * Current time zone time to UTC 8 time
     * @param localTime time zone time
     * @return utc+8 time
     */
    public static long toUtc8Millis(long localTime) {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        TimeZone utc8TimeZone = TimeZone.getTimeZone("GMT+8");

        // The first estimate applies the inverse shift. DST is checked at the estimate because the
        // exact result is not yet known.
        long utc8Time = localTime + defaultTimeZone.getRawOffset() - utc8TimeZone.getRawOffset();

        if (defaultTimeZone.inDaylightTime(new Date(utc8Time))) {
            utc8Time += defaultTimeZone.getDSTSavings();
        }

        // Near a DST switch the estimate can be off by the savings, so up to two rounds run it
        // through toLocalTimeMillis and add the gap. If no exact match appears, as for a local
        // time that DST skips, the last estimate is returned.
        for (int i = 0; i < 2; i++) {
            long time = toLocalTimeMillis(utc8Time);
            if (time == localTime) {
                break;
            }
            utc8Time += localTime - time;
        }

        return utc8Time;
    }
}
