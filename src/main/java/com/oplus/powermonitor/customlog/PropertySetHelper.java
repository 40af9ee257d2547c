/*
 * Sets system properties from text like "a:1;b:2", splitting on ";" into entries and on ":" into
 * key and value.
 */
package com.oplus.powermonitor.customlog;

import android.util.Log;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

/**
 * support setting system properties.
 */

public class PropertySetHelper {

    //system properties
    public static void applySystemProperties(String propertiesAll) {
        if (propertiesAll == null) {
            return;
        }
        String[] properties = propertiesAll.split(";");
        if (properties.length <= 0) {
            return;
        }
        for (String property : properties) {
            if (property == null || !property.contains(":")) {
                continue;
            }
            String[] tempArray = property.split(":");
            // Only entries with exactly two parts are applied: "a:1;b;c:2:3;d:" sets only a=1,
            // because "b" has no colon, "c:2:3" splits into three parts and "d:" into one.
            if (tempArray != null && tempArray.length == 2) {
                String key = tempArray[0];
                String value = tempArray[1];
                Log.d(PropertySetHelper.class.getSimpleName(), "set key=" + key + " val=" + value);
                SystemPropertiesHelper.setProperty(key, value);
            }
        }
    }

}
