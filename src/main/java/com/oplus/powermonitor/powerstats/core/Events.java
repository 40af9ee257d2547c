/*
 * Defines single-bit event flags that callers OR together into one int, plus tests for flag
 * combinations and a short underscore-joined label for logs. Every flag is a distinct positive
 * bit, so each > 0 mask in this class detects any of its bits being set.
 */
package com.oplus.powermonitor.powerstats.core;

import java.util.ArrayList;
import java.util.List;

public class Events {

    public static final int EVENT_UPDATE_ALL = 0x00000001;
    public static final int EVENT_DIFF_DATA = 0x00000002;

    public static final int EVENT_SCREEN_ON = 0x00000004;
    public static final int EVENT_SCREEN_OFF = 0x00000008;
    public static final int EVENT_SCREEN_OFF_SNAP = 0x00010000;

    public static final int EVENT_BATTERY_LEVEL_CHANGE = 0x00000010;
    public static final int EVENT_BATTERY_PLUG_CHANGE = 0x00000020;

    public static final int EVENT_HIGH_CPU_USAGE_MEASURE_START = 0x00004000;
    public static final int EVENT_HIGH_CPU_USAGE_MEASURE_STOP = 0x00008000;

    public static final int EVENT_SCREEN_OFF_DELAY = 0x00000080;
    public static final int EVENT_TIMER_UPDATE = 0x00000040;

    public static final int EVENT_LIGHT_DOZE_OFF = 0x00000100;
    public static final int EVENT_LIGHT_DOZE_ON = 0x00000200;
    public static final int EVENT_DEEP_DOZE_OFF = 0x00000400;
    public static final int EVENT_DEEP_DOZE_ON = 0x00000800;

    public static final int EVENT_LONG_STANDBY_MEASURE_START = 0x00001000;
    public static final int EVENT_LONG_STANDBY_MEASURE_STOP = 0x00002000;

    /**
     * Each isMeasure test is true when either of its two bits is set; EVENT_DIFF_DATA alone (0x2)
     * makes all three true.
     */
    public static boolean isMeasureScreenOffOn(int ids) {
        return (ids & (EVENT_SCREEN_OFF | EVENT_DIFF_DATA)) > 0;
    }

    public static boolean isMeasureSrnOffSnapshot(int ids) {
        return (ids & (EVENT_DIFF_DATA | EVENT_SCREEN_OFF_SNAP)) > 0;
    }

    public static boolean isMeasureBatteryLevelStep(int ids) {
        return (ids & (EVENT_DIFF_DATA | EVENT_BATTERY_LEVEL_CHANGE)) > 0;
    }

    /**
     * Abbreviations follow the fixed order of the checks below, not bit value; ids 0x0C (screen on
     * and off) give "srn_srf", and 0 gives an empty string. EVENT_TIMER_UPDATE,
     * EVENT_HIGH_CPU_USAGE_MEASURE_START and EVENT_LONG_STANDBY_MEASURE_STOP add no abbreviation.
     */
    public static String getEventString(int ids) {
        StringBuilder result = new StringBuilder();
        List<String> arr = new ArrayList<>();
        int len = 0;

        if ((ids&EVENT_UPDATE_ALL) > 0) {
            arr.add("ud");
        }

        if ((ids&EVENT_DIFF_DATA) > 0) {
            arr.add("df");
        }

        if ((ids&EVENT_SCREEN_ON) > 0) {
            arr.add("srn");
        }

        if ((ids&EVENT_SCREEN_OFF) > 0) {
            arr.add("srf");
        }

        if ((ids&EVENT_SCREEN_OFF_SNAP) > 0) {
            arr.add("srfsnap");
        }

        if ((ids&EVENT_BATTERY_LEVEL_CHANGE) > 0) {
            arr.add("bl");
        }

        if ((ids&EVENT_BATTERY_PLUG_CHANGE) > 0) {
            arr.add("pl");
        }

        // The stop flag, not the start flag, produces "hpu".
        if ((ids&EVENT_HIGH_CPU_USAGE_MEASURE_STOP) > 0) {
            arr.add("hpu");
        }

        if ((ids&EVENT_SCREEN_OFF_DELAY) > 0) {
            arr.add("srfd");
        }

        if ((ids&EVENT_LIGHT_DOZE_OFF) > 0) {
            arr.add("ldf");
        }

        if ((ids&EVENT_LIGHT_DOZE_ON) > 0) {
            arr.add("ldo");
        }

        if ((ids&EVENT_DEEP_DOZE_OFF) > 0) {
            arr.add("ddf");
        }

        if ((ids&EVENT_DEEP_DOZE_ON) > 0) {
            arr.add("ddo");
        }

        if ((ids&EVENT_LONG_STANDBY_MEASURE_START) > 0) {
            arr.add("lss");
        }

        len = arr.size();

        // Appends an underscore after every element but the last by counting len down; a single
        // element goes to the else branch and is appended alone, giving the same text.
        if (len>1) {
            for(String s:arr) {
                result.append(s);
                if ((--len) > 0) {
                    result.append("_");
                }
            }

        } else if(len==1) {
            result.append(arr.get(0));
        }

        return result.toString();
    }
}
