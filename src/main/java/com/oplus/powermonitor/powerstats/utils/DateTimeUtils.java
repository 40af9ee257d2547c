/*
 * Converts millisecond durations to seconds, minutes or hours, and formats epoch milliseconds or
 * the current time as local date-time strings. Formatting uses the system default time zone and,
 * unless a pattern is passed, DATE_FORMAT1.
 */
package com.oplus.powermonitor.powerstats.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeUtils {

    public static final String DATE_FORMAT1 = "yyyy_MMdd_HHmm_ss";
    public static final String DATE_FORMAT2 = "yyyy-MMdd-HHmm_ss";

    public static final String DATE_FORMAT3 = "yyyy-MM-dd HH:mm:ss";

    /**
     * time in seconds
     *
     * <p>milliseconds to seconds
     *
     */
    public static double getSeconds(long ms) {
        // Division happens in float before widening to double, so results carry only float
        // precision: 1500 gives 1.5, but very large counts round.
        float second = ms * 1.0f / 1000;
        return second;
    }

    /**
     * time in minutes
     *
     * <p>milliseconds to minute
     *
     */
    public static double getMinutes(long ms) {
        // Uses the same float arithmetic with a 60000 divisor, so 90000 ms gives 1.5.
        float minute = ms * 1.0f / (60 * 1000);
        return minute;
    }

    public static String formatLocalDateTime(){
        LocalDateTime localDateTime = LocalDateTime.now();
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT1);
        return localDateTime.format(dateTimeFormatter);
    }

    public static String formatLocalDateTime(long timeInMillis){
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), ZoneId.systemDefault());
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT1);
        return localDateTime.format(dateTimeFormatter);
    }

    public static String formatLocalDateTime(long timeInMillis, String dateFormat){
        // DateTimeFormatter.ofPattern parses dateFormat on every call and throws
        // IllegalArgumentException for an invalid pattern.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), ZoneId.systemDefault());
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(dateFormat);
        return localDateTime.format(dateTimeFormatter);
    }

    /**
     * time in hours
     *
     * <p>milliseconds to hour
     *
     */
    public static double getHours(long ms) {
        float hour = ms * 1.0f / (60 * 60 * 1000);
        return hour;
    }

    /**
     * get time in formatted hours
     *
     * <p>milliseconds to hour
     *
     */
    public static String getFormatHours(long ms) {
        // 5400000 ms gives 1.5 hours, which NumberUtils.formatDoubleValue formats before "h" is
        // appended.
        float hour = ms * 1.0f / (60 * 60 * 1000);
        return NumberUtils.formatDoubleValue(hour) + "h";
    }

}
