/*
 * Static device and feature checks. Most of them read a flag through SettingsFlagReader, a secure
 * setting or the feature config manager. isDefectiveDevice instead matches the board PCB version
 * and two system properties against a comma-separated rule list, which setDefectSpec can replace.
 */
package com.oplus.powermonitor.tools;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import lib.shared.feature.provider.SettingsFlagReader;

import com.oplus.content.OplusFeatureConfigManager;

public class AppFeatureUtil {

    /**
     * Comma separated list of {pcbVersion.start}-{pcbVersion.end}:{separate-soft}:{soc-model}
     */
    private static String defectSpec = "0-32:21001:SM8450,0-32:20846:SM8450";

    public static int getPcbVersion() {
        // Yields -1 when the file gives no line or its content is not a plain integer, and -1
        // fails any rule whose range starts at 0 or above.
        String value = FileTools.readFirstLine("/proc/oplusVersion/pcbVersion");
        int pcbVersion = -1;
        if (value != null) {
            try {
                pcbVersion = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return pcbVersion;
    }

    /**
     * Null or empty input keeps the current rules, so the list can be replaced but never cleared.
     */
    public static void setDefectSpec(String spec){
        if (!TextUtils.isEmpty(spec)){
            defectSpec = spec;
        }
    }

    public static boolean isConfidentialVersion(Context context){
        return SettingsFlagReader.getBoolean(context.getContentResolver(), "com.oplus.powermonitor.confidential_version", false);
    }

    public static boolean hasFeature2(Context context, String feature){
        return OplusFeatureConfigManager.getInstance().hasFeature(feature);
    }

    /*
    * 判断是否为Defective设备
    * */
    public static boolean isDefectiveDevice(){
        if (TextUtils.isEmpty(defectSpec)){
            return false;
        }
        String[] specArray = defectSpec.split(",");
        if (specArray == null || specArray.length <= 0){
            return false;
        }
        boolean match = false;
        // Rules are tried in order and the first match returns true; false means that no rule
        // matched.
        for (String spec : specArray){
            match = matchesDefectiveDevice(spec);
            if (match){
                return match;
            }
        }
        return match;
    }

    public static boolean isFlashlightEnabled(Context context) {
        // Only a stored value of 1 counts as enabled; a missing setting reads as 0.
        return android.provider.Settings.Secure.getInt(context.getContentResolver(), "flashlight_enabled", 0) == 1;
    }

    private static boolean matchesDefectiveDevice(String spec){
        if (TextUtils.isEmpty(spec)){
            return false;
        }
        int minPcb;
        int maxPcb;
        String softVersion;
        String socModel;
        // A rule must split into exactly three fields, and its first field into exactly two
        // bounds, or it counts as a non-match; for example, 0-32:21001:SM8450 gives range 0 to 32,
        // soft version 21001 and SoC SM8450.
        String[] arrays = spec.split(":");
        if (arrays == null || arrays.length != 3){
            return false;
        }
        String pcbVersionStr = arrays[0];
        String[] pcbVersionArray = pcbVersionStr.split("-");
        if (pcbVersionArray == null || pcbVersionArray.length != 2){
            return false;
        }
        try {
            maxPcb = Integer.parseInt(pcbVersionArray[1]);
            minPcb = Integer.parseInt(pcbVersionArray[0]);
        }catch (NumberFormatException e){
            return false;
        }

        softVersion = arrays[1];
        socModel = arrays[2];

        // Device values are read again for each rule; both properties are trimmed and use UNKNOWN
        // as the fallback value.
        int pcbVersion = getPcbVersion();
        String soc_model = SystemPropertiesHelper.getStringProperty("ro.soc.model","UNKNOWN");
        soc_model = soc_model.trim();

        String separeteSoft = SystemPropertiesHelper.getStringProperty("ro.separate.soft","UNKNOWN");
        separeteSoft = separeteSoft.trim();

        // Bounds are inclusive, so PCB version 32 matches 0-32 while 33 does not; the SoC and soft
        // version must match exactly, including case.
        if (pcbVersion <= maxPcb && pcbVersion >= minPcb && soc_model.equals(socModel) && separeteSoft.equals(softVersion)){
            Log.d("AppFeatureUtil", "match defective device");
            return true;
        }
        return false;
    }

    public static boolean isSupportRegion(Context context){
        return SettingsFlagReader.getBoolean(context.getContentResolver(), "com.oplus.powermonitor.support_region", false);
    }

    public static boolean isSupportVersion(Context context){
        return SettingsFlagReader.getBoolean(context.getContentResolver(), "com.oplus.powermonitor.support_version", false);
    }
}
