/*
 * Static get, put and remove helpers over the single preferences file power_stats_pref, opened
 * with mode 0 (Context.MODE_PRIVATE). Each accessor first checks for a null context or an empty
 * key: getters then return the caller's default, containsKey returns false, and puts and remove do
 * nothing. Writes go through apply, which updates memory at once and writes the file to disk
 * asynchronously. backUpParameters copies that preference file's XML from the app's shared_prefs
 * directory to a fixed backup location.
 */
package com.oplus.powermonitor.powerstats.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oplus.powermonitor.tools.FileTools;

import java.io.File;

public class SharedPrefHelper {
    /**
     * Key names are the exact strings stored in the file; renaming a constant's value orphans any
     * data already saved under the old name.
     */
    public static final String KEY_BackingUpOlcLog = "BackingUpOlcLog";
    public static final String KEY_ConsumeBcOnShortSrf = "ConsumeBcOnShortSrf";
    public static final String KEY_DeepSleepNetworkTypeUri = "oplus_deepsleep_network_type";
    public static final String KEY_DeepSleepStatusUri = "oplus_deep_sleep_status";
    public static final String KEY_HasCatchModemLog = "HasCatchModemLog";
    public static final String KEY_LastBackUpOlcLogTime = "LastBackUpOlcLogTime";
    public static final String KEY_LastDailyCheckTime = "LastDailyCheckTime";
    public static final String KEY_LongSrnOffDelayStartPointBatteryInfo = "LongSrnOffDelayStartPointBatteryInfo";
    public static final String KEY_LongSrnOffStartPointBatteryInfo = "LongSrnOffStartPointBatteryInfo";
    public static final String KEY_LongStandbyMonitoringStarted = "LongStandbyMonitoringStarted";
    public static final String KEY_MY_PID = "MY_PID";
    public static final String KEY_ModemLogOn = "ModemLogOn";
    public static final String KEY_MultiSubsystemMatchRuesForTest = "MultiSubsystemMatchRuesForTest";
    public static final String KEY_MutiSubsystemMatchRules = "MutiSubsystemMatchRules";
    public static final String KEY_NavigationScene = "NavigationScene";
    public static final String KEY_NetworkDiagnoseSetttingParams = "NetworkDiagnoseSetttingParams";
    public static final String KEY_ScreenOffElapsTime = "ScreenOffElapsTime";
    public static final String KEY_VpnPowerScene = "VpnPowerScene";
    public static final String KEY_WEAR_DEVICE_NAME_LIST = "WearDeviceNameList";
    public static final String KEY_WIFI_P2P_SCENE = "WifiP2PScene";
    public static final String KEY_WifiApEnabled = "WifiApEnabled";
    public static final String SHARE_PREFS_NAME = "power_stats_pref";

    public static void backUpParameters(Context context) {
        // Builds the source path from the app data directory plus shared_prefs, the same place
        // getSharedPreferences keeps this file, so the copy targets the XML behind every accessor
        // below.
        FileTools.copyFile(context.getDataDir().getAbsolutePath() + File.separator + "shared_prefs" + File.separator + SHARE_PREFS_NAME + ".xml", "/data/oplus/psw/powermonitor" + File.separator + SHARE_PREFS_NAME + ".xml");
    }

    public static boolean containsKey(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return false;
        }
        // Only checks that the key exists, whatever the type of the value stored under it.
        return context.getSharedPreferences(SHARE_PREFS_NAME, 0).contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        // The typed getter throws ClassCastException if the key holds a value of a different type,
        // for example an int written with putInt and read with getBoolean.
        return context.getSharedPreferences(SHARE_PREFS_NAME, 0).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return context.getSharedPreferences(SHARE_PREFS_NAME, 0).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return context.getSharedPreferences(SHARE_PREFS_NAME, 0).getLong(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return context.getSharedPreferences(SHARE_PREFS_NAME, 0).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_PREFS_NAME, 0).edit();
        editor.putBoolean(key, value);
        // apply returns before the disk write finishes. Later reads through getSharedPreferences
        // in the same process already see the new value.
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_PREFS_NAME, 0).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_PREFS_NAME, 0).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_PREFS_NAME, 0).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void remove(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARE_PREFS_NAME, 0).edit();
        editor.remove(key);
        // Removing a missing key is allowed and leaves the file unchanged.
        editor.apply();
    }
}
