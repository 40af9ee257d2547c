/*
 * Static helpers shared by the Oidt code: reportStamp delivers an event id and its key-value map
 * to the platform's onStamp method through reflection, and the other helpers read a debug property
 * and check file access. A Gson instance is built once when the class loads.
 */
package com.oplus.powermonitor.oidt;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.oplus.powermonitor.tools.SystemPropertiesHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

public class OidtUtils
{
    private static final Gson stampConfig;

    public static void reportStamp(String eventId, Map values)
    {
        try {
            // The class and method are looked up on every call; any failure, whether lookup,
            // construction or the invoked call, is caught and logged, so callers never see an
            // exception.
            Class clazz = Class.forName("android.os.OplusManager");
            Method method = clazz.getMethod("onStamp",
                    new Class[] {String.class, Map.class});
            // Needs an accessible no-argument constructor, and onStamp is invoked on a new
            // instance each time.
            Object obj = clazz.newInstance();
            method.invoke(obj, new Object[] { eventId, values });
        } catch (Exception e) {
            Log.e("OidtUtils"," error: " + e.toString());
        }
    }

    public static boolean isDebugEnabled() {
        // Returns false when the property is not set.
        return SystemPropertiesHelper.getBooleanProperty("sys.oplus.debug", false);
    }

    public static  boolean isFileValid(String filepath) {
        File file = new File(filepath);
        // Logs both checks so a false result shows which one failed.
        Log.i("OidtUtils", "isFileValid() " + filepath + " existence: " + file.exists() + ", readable: " + file.canRead());
        return file.exists() && file.canRead();
    }

    private static  Gson createConfig() {
        GsonBuilder builder = new GsonBuilder();
        // With this setting, Gson reads and writes only fields marked @Expose.
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder.create();
    }
    static {
        stampConfig = createConfig();
    }
}
