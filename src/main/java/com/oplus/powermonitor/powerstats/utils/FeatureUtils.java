/*
 * Reports two build flags: whether the confidential-version system property is set (default
 * false), and whether the first underscore-separated part of an OTA version string contains "pre",
 * ignoring case; e.g. "PRE_x" gives true.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.text.TextUtils;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

public class FeatureUtils {
    public static boolean isConfidentialVersion() {
        return SystemPropertiesHelper.getBooleanProperty("persist.version.confidential", false);
    }

    public static boolean isPreOtaVersion(String otaVersion) {
        if (TextUtils.isEmpty(otaVersion)) {
            return false;
        }

        String[] str = otaVersion.split("_");
        if ((str != null) && (str.length > 0)) {
            otaVersion = str[0];
        }

        otaVersion = otaVersion.toLowerCase();
        return otaVersion.contains("pre");
    }
}
