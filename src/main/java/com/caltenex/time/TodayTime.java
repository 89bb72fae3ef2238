/*
 * Gives the current minute of the day from a default-zone Calendar.
 */
package com.caltenex.time;

import java.util.Calendar;

public class TodayTime {

    private TodayTime() {
    }

    /**
     * Minutes since local midnight, 0 to 1439.
     */
    public static int getMinuteOfDay() {
        Calendar calendar = Calendar.getInstance();
        // Seconds are dropped: 13:45:59 gives 825.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
}
