/*
 * Formats counts, rates and percentages as strings in the US locale, so the decimal separator is
 * always a dot; e.g. a count of 30 over 1,800,000 ms (half an hour) gives 30 / 0.5 = "60.00ct/h".
 */
package com.oplus.powermonitor.powerstats.utils;

import java.util.Locale;

public class NumberUtils {
    public static final String INVALID_VALUE = "NaN";

    public static String getFormatCountsPerHour(long count, long dischargeTime) {
        int countPeriod = 3600000;
        return formatDoubleValue(count / ((float) dischargeTime / countPeriod)) + "ct/h";
    }

    public static String getFormatPercentage(long num, long total) {
        // A total of 0 gives infinity, or NaN for 0/0, which prints as "Infinity%" or "NaN%".
        float percentage = num * 100.00f / total;
        return String.format(Locale.US, "%.2f", percentage) + "%";
    }

    public static String formatIntValue(int value) {
        return String.format(Locale.US, "%d", value);
    }

    public static String formatIntValue(double value) {
        // Truncates toward zero before formatting, so 2.9 prints as "2".
        return String.format(Locale.US, "%d", (int) value);
    }

    public static String formatDoubleValue(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
