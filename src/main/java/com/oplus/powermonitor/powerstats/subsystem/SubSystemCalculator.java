/*
 * Static helpers that derive sleep percentages from a PowerDataSnapshot, returning 100 when the
 * snapshot or its subsystem metrics are absent.
 */
package com.oplus.powermonitor.powerstats.subsystem;

import com.oplus.powermonitor.powerstats.PowerDataSnapshot;

public class SubSystemCalculator {
    public static double calculateSleepPercentage(PowerDataSnapshot last, String name, long duration) {
        if (last == null) {
            return 100.0d;
        }
        SubSystemMetrics subsystemMetrics = last.subSystemMetrics;
        if (subsystemMetrics == null) {
            return 100.0d;
        }
        return subsystemMetrics.getSleepPercentage(name, duration);
    }

    public static double calculateSystemSleepPercentage(PowerDataSnapshot last) {
        if (last == null) {
            return 100.0d;
        }
        long onTimeTmp = last.eventTime - last.baseTime;
        long upTimeTmp = last.eventUptime - last.baseUpTime;
        // The sleep share is 100 minus the awake share: 600000 ms elapsed with 150000 ms uptime
        // gives 100 - 25 = 75.
        return 100.0f - upTimeTmp * 100.0f / onTimeTmp;
    }
}
