/*
 * Exposes the minute of the day under another name, delegating to TodayTime.
 */
package com.caltenex.util;

import com.caltenex.time.TodayTime;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Minutes since local midnight.
     */
    public static int getTimeOfDay() {
        return TodayTime.getMinuteOfDay();
    }
}
