/*
 * Holds values computed once, when the class loads: a device uuid property, a timestamp format,
 * the OTA version property, and a battery-stats tag that joins them with @.
 */
package com.oplus.powermonitor.customlog;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class LogFileNames {

    public static final String uuid = SystemPropertiesHelper.getStringProperty("persist.sys.oplus.opmuuid", "0");

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);

    public static final String otaVersion = SystemPropertiesHelper.getStringProperty("ro.build.version.ota", "ota_version");

    /**
     * The timestamp is taken at class load, so every use within the process shares the same tag.
     */
    public static final String batteryStatsTag = "POWER.BATTERYSTATS@" + uuid + "@" + otaVersion + "@"
            + dateFormat.format(System.currentTimeMillis());
}
