/*
 * Writes log lines tagged resmon and prefixed with the thread id and the calling class and method.
 * Debug lines appear only if persist.sys.assert.panic was true when the class loaded; error lines
 * always appear.
 */
package com.oplus.resmonitor.util;

import android.os.SystemProperties;
import android.util.Log;

public class ResmonLog {
    private static boolean debuggable = SystemProperties.getBoolean("persist.sys.assert.panic", false);

    public static void logDebug(Object msg) {
        if (!debuggable) {
            return;
        }
        Thread thread = Thread.currentThread();
        StackTraceElement[] stackTraceElement = thread.getStackTrace();
        // Index 3 is read as the caller, so wrapping these methods in another helper would report
        // that helper instead.
        String method = stackTraceElement[3].getMethodName();
        String clazz = stackTraceElement[3].getClassName();
        // Keeps the text after the last dot. A name without dots is kept whole, since lastIndexOf
        // gives -1 and substring starts at 0.
        String clazzSimple = clazz.substring(clazz.lastIndexOf('.') + 1);
        Log.d("resmon", "" + ("[" + thread.getId()
                + ": " + clazzSimple + "." + method + "] " + msg));
    }

    public static void logError(Object msg) {
        Thread thread = Thread.currentThread();
        StackTraceElement[] stackTraceElement = thread.getStackTrace();
        String method = stackTraceElement[3].getMethodName();
        String clazz = stackTraceElement[3].getClassName();
        String clazsSimple = clazz.substring(clazz.lastIndexOf('.') + 1);
        Log.e("resmon", "" + ("[" + thread.getId()
                + ": " + clazsSimple + "." + method + "] " + msg));
    }
}
